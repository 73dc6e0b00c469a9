/*
 * Hosts the notebook list pane and detail pane and relays selections, menu actions and deletion
 * between them. The options menu follows the detail fragment's editing state and is rebuilt
 * through invalidateOptionsMenu after actions that change it. A delete goes through a confirm
 * dialog, and its positive click deletes whatever the detail pane holds. The sort and filter
 * buttons open overflow menus for notebook lists. No task id or other state is kept beyond the
 * screen shape flags.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.NotebookDetailFragment;
import com.dg.android.soda.ui.fragment.NotebookListFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.view.NavigationPoint;
import com.dg.android.soda.ui.widget.QuickFilterOverflowMenu;
import com.dg.android.soda.ui.widget.QuickSortOverflowMenu;
import com.dg.android.soda.util.UIUtils;

public class NotebookActivity extends Activity implements 
	NotebookListFragment.Callbacks,
	NotebookDetailFragment.Callbacks,
	QuickFilterOverflowMenu.Callbacks,
	ConfirmDialogFragment.Callbacks {
	
	static final String TAG = "NotebookActivity";
	
	private NavigationPoint mPoint;
	/**
	 * Derived once in onCreate; isPortrait stays false unless the width is smaller than the
	 * height.
	 */
	private boolean isTablet,
			isLandscape,
			isPortrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notebook_twopane);
		mPoint = new NavigationPoint();
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		display.getSize(mPoint);
		
		// Equal width and height count as landscape; for example 1280x800 and 1000x1000 both give
		// landscape.
		if (mPoint.x < mPoint.y) {
			isPortrait = true;
		}
		isLandscape = !isPortrait;
		
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		// Only a landscape tablet keeps the selected list item marked as activated.
		if(isTablet && isLandscape) {
	        // In two-pane mode, list items can be activated
			((NotebookListFragment) getFragmentManager().findFragmentById(R.id.item_list_fragment))
        			.setActivateOnItemClick(true);
		}

		setupHomeAsUp();
	}

    private void setupHomeAsUp() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    // Cleared first because each invalidateOptionsMenu re-runs this method, and a second
	    // inflate would otherwise duplicate every item.
	    menu.clear();
		final NotebookDetailFragment detail = getDetailFragment();
		// A notebook flagged isNew gets the edit menu without its delete item.
		if (detail != null && detail.isEditing()) {
			getMenuInflater().inflate(R.menu.notebook_edit, menu);
			if(detail.isNew()) {
				menu.removeItem(R.id.action_delete);
			}
		} else {
			getMenuInflater().inflate(R.menu.notebook_list, menu);
		}

		// Activity's default returns true, so the inflated menu is shown.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final NotebookDetailFragment detail = getDetailFragment();;
		switch (item.getItemId()) {
			// Up while editing saves with true and keeps the activity; it finishes only when not
			// editing.
			case android.R.id.home: {
				if(detail.isEditing()) {
					detail.save(true);
				} else {
					this.finish();	//리스트 모드일때 이 액티비티를 종료하고 이전 액티비티로 복귀
				}
				break;
			}
			case R.id.action_add: {
				detail.newNotebook();
				invalidateOptionsMenu();
				break;
			}
			// Request id 2 comes back through dialogPositiveClick; the delete happens only after
			// the user confirms.
			case R.id.action_delete: {
				ConfirmDialogFragment dialog = ConfirmDialogFragment
					.newInstance(2, 
							null, null, 
							getString(R.string.msg_confirm_delete_this), 
							getString(R.string.action_delete), 
							getString(R.string.action_cancel_operation));
				
				dialog.show(getFragmentManager(), "TAG_CONFIRM_DIALOG");
				break;
			}
			case R.id.action_discard: {
				detail.discard();
				break;
			}
			case R.id.action_done: {
				// Done saves with false, unlike the up arrow, which passes true.
				detail.save(false);
				break;
			}			
	        case R.id.action_settings: {
	            Intent intent = new Intent(this, SettingsActivity.class);
	            startActivity(intent);
	            break;
	        }
			default: {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public void onItemSelected(Long itemId) {
		// Loads the chosen notebook into the detail pane, then rebuilds the menu for the
		// fragment's new state.
		final NotebookDetailFragment detail = getDetailFragment();
		detail.editNotebook(itemId);
		invalidateOptionsMenu();
	}
	
	@Override
	public void onDetailClosed() {
		getListFragment().clearSelection();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		// Back while editing saves with false and keeps the activity; the default back behaviour
		// runs only when not editing.
		NotebookDetailFragment detail = getDetailFragment();
		if(detail.isEditing()) {
			detail.save(false);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public FragmentManager getFragmentManagerForDialog() {
		return getFragmentManager();
	}
	
	public void clickHandler(View v) {
		switch(v.getId()) {
		case R.id.btn_sort:
			QuickSortOverflowMenu sortMenu = new QuickSortOverflowMenu(this, v, QuickSortOverflowMenu.ListType.Notebook);
			sortMenu.showMenu();
			break;
			
		case R.id.btn_filter:
			// The filter menu takes its list type from QuickSortOverflowMenu's ListType enum.
			QuickFilterOverflowMenu filterMenu = new QuickFilterOverflowMenu(this, v, QuickSortOverflowMenu.ListType.Notebook);
			filterMenu.showMenu();
			
			break;
		}
	}
	
	private NotebookListFragment getListFragment() {
		return ((NotebookListFragment) getFragmentManager().findFragmentById(R.id.item_list_fragment));
	}

	private NotebookDetailFragment getDetailFragment() {
		return ((NotebookDetailFragment) getFragmentManager().findFragmentById(R.id.item_detail_fragment));
	}
	

	@Override
	public void dialogPositiveClick(int requestId, long[] checkedItemIds) {
		// The request id is not checked, so every positive click deletes the notebook in the
		// detail pane.
		getDetailFragment().delete();
	}

	@Override
	public void dialogNegativeClick(int requestId, long[] checkedItemIds) {
		
	}
	
	/**
	 * Cancelling the dialog leaves the notebook unchanged.
	 */
	@Override
	public void dialogCancelled(int requestId, long[] checkedItemIds) {

	}
}
