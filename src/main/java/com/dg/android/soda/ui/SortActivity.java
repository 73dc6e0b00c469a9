/*
 * Lists sortable items of one entity type and edits them in master-detail form. The entity comes
 * from the "entity" intent extra and is handed to the list fragment through getEntityType. On
 * tablets the detail is a fragment tagged FRAG_SORT_RIGHT next to the list. It is saved when the
 * user moves to another item, leaves by Up or Back, or picks Done, and it is dropped on Discard or
 * after a confirmed delete. On phones each item opens SortDetailActivity instead. Each handler
 * looks up the detail fragment by tag again, because the field may point to a fragment from an
 * earlier instance.
 */
package com.dg.android.soda.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.ui.fragment.sort.SortDetailFragment;
import com.dg.android.soda.ui.fragment.sort.SortListFragment;
import com.dg.android.soda.ui.phone.SortDetailActivity;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.model.enums.SortEntityTypeEnum;

public class SortActivity extends Activity implements SortListFragment.Callbacks, ConfirmDialogFragment.Callbacks {

	private final static String TAG = "SortActivity";
	private boolean isTablet;
	private SortDetailFragment mRightFragment;

	private SortEntityTypeEnum mEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Resource flag picks two-pane mode; only then does the list keep the clicked row
		// highlighted.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			((SortListFragment) getFragmentManager().findFragmentById(R.id.item_list)).setActivateOnItemClick(true);
		}

		// The extra must be the exact name of a SortEntityTypeEnum constant; valueOf throws on a
		// null or unknown name.
		mEntity = SortEntityTypeEnum.valueOf(getIntent().getStringExtra("entity"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		// Uses the same menu resource as the template screen; it supplies the add, delete, discard
		// and done actions handled below.
		getMenuInflater().inflate(R.menu.task_template_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mRightFragment = getRightFragment();

		switch (item.getItemId()) {
		case android.R.id.home:
			// On tablets, pending edits in the detail pane are saved before leaving.
			if (isTablet) {
				if (mRightFragment != null) {
					mRightFragment.saveChanges();
				}
			}
			finish();
			return true;
		case R.id.action_add:
			// The add action reuses item selection with id 0.
			onItemSelected(0L);
			return true;
		case R.id.action_delete:
			/*
			 * Ask confirmation before deleting
			 */
			String title = null;
			String caption = getString(R.string.msg_confirm_delete_this);
			String positiveButtonText = getString(R.string.action_delete);
			String negativeButtonText = getString(R.string.action_cancel_operation);
			// Dialog id 2 is the only id dialogPositiveClick accepts; the delete runs only after
			// the user confirms.
			ConfirmDialogFragment.newInstance(2, null, title, caption, positiveButtonText, negativeButtonText).show(
					getFragmentManager(), "TAG_CONFIRM_DIALOG");
			return true;
		case R.id.action_discard:
			removeRightFragment(false, true);
			return true;
		case R.id.action_done:
			removeRightFragment(true, true);
			return true;
		default:
			return false;
		}
	}

	/**
	 * saveFragment asks the pane to save before it is removed, and deselectListItem clears the
	 * list highlight so no row looks open once the pane is gone.
	 */
	private void removeRightFragment(boolean saveFragment, boolean deselectListItem) {
		mRightFragment = getRightFragment();
		if (saveFragment == true && mRightFragment != null) {
			mRightFragment.saveChanges();
		}

		if (deselectListItem) {
			delesectListItem();
		}

		if (mRightFragment != null) {
			getFragmentManager().beginTransaction().remove(mRightFragment).commit();
		}
		mRightFragment = null;
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open detail pane, saving it, and leaves the activity only when no
		// pane is shown.
		mRightFragment = getRightFragment();

		if (mRightFragment != null) {
			removeRightFragment(true, true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemSelected(Long id) {

		mRightFragment = getRightFragment();

		if (isTablet) {

			if (mRightFragment != null) {
				// Edits in the pane being replaced are saved first, so switching items keeps them.
				mRightFragment.saveChanges();
			}

			mRightFragment = SortDetailFragment.newInstance(mEntity, id);
			getFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, mRightFragment, "FRAG_SORT_RIGHT").commit();

		} else {
			Intent detailIntent = new Intent(this, SortDetailActivity.class);
			// Phone path: the entity goes as its enum name so the detail activity can parse it the
			// same way.
			detailIntent.putExtra("entity", mEntity.name());
			detailIntent.putExtra("item_id", id);
			startActivity(detailIntent);
		}
	}

	@Override
	public void dialogNegativeClick(int id, long[] itemIds) {
		// NOP
	}

	@Override
	public void dialogPositiveClick(int id, long[] itemIds) {
		switch (id) {
		case 2:
			// Deleted items are not saved, and the list selection is left as is.
			mRightFragment = getRightFragment();
			if (mRightFragment != null) {
				mRightFragment.deleteItem();
			}
			removeRightFragment(false, false);
			break;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public void dialogCancelled(int id, long[] itemIds) {
		// NOP
	}

	private void delesectListItem() {
		final SortListFragment fragment = (SortListFragment) getFragmentManager().findFragmentById(R.id.item_list);
		// clearChoices only resets the checked state; requestLayout makes the list redraw without
		// the highlight.
		fragment.getListView().clearChoices();
		fragment.getListView().requestLayout();
	}

	private SortDetailFragment getRightFragment() {
		return (SortDetailFragment) getFragmentManager().findFragmentByTag("FRAG_SORT_RIGHT");
	}

	@Override
	public SortEntityTypeEnum getEntityType() {
		return mEntity;
	}
}
