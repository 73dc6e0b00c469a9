/*
 * Lists task templates and edits them in master-detail form, in the same way as the sort screen
 * but with no entity type. On tablets the detail is a fragment tagged FRAG_TEMPLATE_RIGHT beside
 * the list, and it is looked up by that tag before each use. It is saved when the user selects
 * another template, presses Back or Up, or picks Done, and it is dropped on Discard or after a
 * confirmed delete. On phones a selection opens TaskTemplateDetailActivity with the template id.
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
import com.dg.android.soda.ui.fragment.template.TaskTemplateDetailFragment;
import com.dg.android.soda.ui.fragment.template.TaskTemplateListFragment;
import com.dg.android.soda.ui.phone.TaskTemplateDetailActivity;
import com.dg.android.soda.util.UIUtils;

public class TaskTemplateActivity extends Activity implements TaskTemplateListFragment.Callbacks,
		ConfirmDialogFragment.Callbacks {

	private final static String TAG = "TaskTemplateActivity";

	private boolean isTablet;
	private TaskTemplateDetailFragment mRightFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.setTheme(UIUtils.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_template);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Two-pane mode comes from a resource flag; in it the list keeps the chosen row
		// highlighted.
		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			((TaskTemplateListFragment) getFragmentManager().findFragmentById(R.id.item_list))
					.setActivateOnItemClick(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.clear();
		getMenuInflater().inflate(R.menu.task_template_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		mRightFragment = getRightFragment();

		switch (item.getItemId()) {
		case android.R.id.home:
			if (isTablet) {
				if (mRightFragment != null) {
					mRightFragment.saveChanges();
				}
			}
			finish();
			return true;
		case R.id.action_add:
			// The add action goes through the same selection path, using id 0.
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
			// Id 2 ties this confirmation to the delete case in dialogPositiveClick; any other id
			// there throws.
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
	 * Optionally saves the pane, optionally clears the list highlight, then removes the pane and
	 * forgets it.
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

		// Back closes an open detail pane, saving it, before it falls back to leaving the
		// activity.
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
				// The outgoing pane is saved before it is replaced, so changes survive a switch to
				// another template.
				mRightFragment.saveChanges();
			}

			mRightFragment = TaskTemplateDetailFragment.newInstance(id);
			getFragmentManager().beginTransaction()
					.replace(R.id.item_detail_container, mRightFragment, "FRAG_TEMPLATE_RIGHT").commit();

		} else {
			Intent detailIntent = new Intent(this, TaskTemplateDetailActivity.class);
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
			// After the delete the pane is removed without a save, and the list selection stays as
			// it is.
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
		final TaskTemplateListFragment fragment = (TaskTemplateListFragment) getFragmentManager().findFragmentById(R.id.item_list);
		fragment.getListView().clearChoices();
		// Clearing choices alone does not redraw the list, so a layout pass is requested.
		fragment.getListView().requestLayout();
	}

	private TaskTemplateDetailFragment getRightFragment() {
		return (TaskTemplateDetailFragment) getFragmentManager().findFragmentByTag("FRAG_TEMPLATE_RIGHT");
	}
}
