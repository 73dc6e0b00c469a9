/*
 * Creates or edits a task on phones by hosting a TaskDetailFragment under FRAG_DETAIL, choosing
 * the fragment's start mode from intent extras or from the intent's data URI. Home, done and back
 * each ask the fragment whether to drill up, save its changes, and then either navigate up through
 * goUp or close. goUp records the parent id in SodaApplication.parentId. Discard closes without
 * saving, and delete may first ask for confirmation. A content observer only sets a flag, and
 * onResume turns that flag into a recreate, so a change that arrives in the background takes
 * effect once the screen is shown again.
 */
package com.dg.android.soda.ui.phone;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NavUtils;

import com.dg.android.soda.R;
import com.dg.android.soda.SodaApplication;
import com.dg.android.soda.provider.UiNotifyChangeProvider;
import com.dg.android.soda.ui.SettingsActivity;
import com.dg.android.soda.ui.fragment.TaskDetailFragment;
import com.dg.android.soda.ui.fragment.dialog.ConfirmDialogFragment;
import com.dg.android.soda.util.IntentManager;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.Logger;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.PrefsHelper;

public class TaskDetailActivity extends Activity implements TaskDetailFragment.Callbacks, ConfirmDialogFragment.Callbacks
 {
	private final static String TAG = "TaskDetailActivity";

	private static final String FRAG_DETAIL = "FRAG_DETAIL";
	
	/**
	 * The Handler belongs to the thread that constructs the activity, so onChange runs there; it
	 * only marks the screen, and the recreate waits for onResume.
	 */
	private ContentObserver mObserverForRestart = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mIsRestartNeeded = true;
		}
	};
	/**
	 * Written by the observer and read only in onResume.
	 */
	private boolean mIsRestartNeeded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setTheme(UIUtils.getTheme(this));
		// If the device is locked when the screen opens, the window is flagged to show over the
		// lock screen before super.onCreate and setContentView run.
		final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_item_detail);

		if (savedInstanceState == null) {

			// Missing extras become 0 or null; an item_id of 0 means no existing task was named.
			long currentTaskId = this.getIntent().getLongExtra("item_id", 0);
			long[] childrenIds = this.getIntent().getLongArrayExtra("children_ids");
			long newParentReqId = this.getIntent().getLongExtra("new_parent_req_id", 0);
			int parentType = this.getIntent().getIntExtra("parent_type", 0);

			// Without an item_id extra, the id can come from the _id query parameter of the intent
			// data; for example _id=42 opens task 42, and a non-numeric value makes Long.valueOf
			// throw NumberFormatException.
			if (currentTaskId == 0 && getIntent().getData() != null) {
				String idAsString = getIntent().getData().getQueryParameter(BaseColumns._ID);
				if (StringUtils.isNotEmpty(idAsString))
					currentTaskId = Long.valueOf(idAsString);
			}

			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			TaskDetailFragment fragment = null;
			// Start modes are checked in priority order: a non-empty children_ids array, then a
			// positive new_parent_req_id, then a new task when no id is known, and otherwise the
			// task with that id; children_ids of length 2 wins even if item_id is also set.
			if (null != childrenIds && childrenIds.length > 0) {
				fragment = TaskDetailFragment.newInstanceForNewParent(childrenIds, parentType);
			} else if (newParentReqId > 0) {
				fragment = TaskDetailFragment.newInstanceForNewParent(newParentReqId, parentType);
			} else if (currentTaskId == 0) { // no task id supplied - add new
				long templateId = this.getIntent().getLongExtra("template_id", 0);
				long boardListId = this.getIntent().getLongExtra("boardList_id", 0);
				long currentParentId = this.getIntent().getLongExtra("parent_id", 0);

				String subject = this.getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
				String body = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);

				// Shared EXTRA_SUBJECT or EXTRA_TEXT takes precedence over the task_title extra,
				// and when only a title is given the body passed is null.
				if (StringUtils.isNotEmpty(subject) || StringUtils.isNotEmpty(body)) {
					fragment = TaskDetailFragment.newInstanceWithTemplate(templateId, boardListId, currentParentId, subject, body);
				} else {
					String title = this.getIntent().getStringExtra("task_title");
					fragment = TaskDetailFragment.newInstanceWithTemplate(templateId, boardListId, currentParentId, title, null);
				}
			} else {
				fragment = TaskDetailFragment.newInstance(currentTaskId);
			}

			getFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment, FRAG_DETAIL).commit();
		}

		// Registered on every onCreate, including after recreate, and paired with the unregister
		// in onDestroy; true also delivers changes to descendant URIs.
		getContentResolver().registerContentObserver(UiNotifyChangeProvider.getRestartTaskDetailUri(), true, mObserverForRestart);
	}

	@Override
	protected void onResume() {
		 Logger.d(TAG, String.format("onResume %s", this));
		super.onResume();

		if (mIsRestartNeeded) {
			mIsRestartNeeded = false;
			recreate();
		}
	}

	@Override
	protected void onDestroy() {
		if (null != mObserverForRestart) {
			getContentResolver().unregisterContentObserver(mObserverForRestart);
			mObserverForRestart = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Clearing first means the task_edit items are not added a second time when the menu is
		// rebuilt.
		menu.clear();
		getMenuInflater().inflate(R.menu.task_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Logger.d(TAG, "onOptionsItemSelected");
		
		boolean shouldGoUp = false;
		TaskDetailFragment detailsFragment = null;
		long newParentId = 0;
		
		switch (item.getItemId()) {

		case android.R.id.home:
			detailsFragment = (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL);
			// renderDrillDownList is asked before saveChanges; the id returned by saving becomes
			// the new parent only when drilling up, otherwise goUp gets 0.
			shouldGoUp = detailsFragment.renderDrillDownList();
			newParentId = detailsFragment.saveChanges(); // save
			if (shouldGoUp) {
				goUp(newParentId, false);
			}else{
				goUp(0, false);
			}
			return true;

		case R.id.action_delete:

			// The default is a string resource parsed by Boolean.valueOf, so any text other than
			// "true" (ignoring case) means false.
			boolean shouldConfirmDeletion = PrefsHelper.getSettings(this)
					.getBoolean(this.getString(R.string.key_pref_confirm_deletion_from_task), Boolean.valueOf(this.getString(R.string.pref_confirm_deletion_from_task_default)));

			if (shouldConfirmDeletion) {
				detailsFragment = (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL);
				// The warning about children is chosen only when the task still has active
				// children.
				int msg = TaskManager.hasActiveChildren(this, "com.dg.soda",detailsFragment.getTaskId()) ?
						R.string.msg_confirm_delete_this_with_children :
						R.string.msg_confirm_delete_this;

							ConfirmDialogFragment.newInstance(
									2, null, null,
									getString(msg),
									getString(R.string.action_delete),
									getString(R.string.action_cancel_operation))
									.show(getFragmentManager(),
										"TAG_CONFIRM_DIALOG");
			} else {
				// With confirmation turned off, the path a confirmed dialog would take runs at
				// once, with request code 2 and no argument ids.
				dialogPositiveClick(2, null);
			}

			return true;
			// This case and settings break instead of returning, so the item also reaches the
			// superclass handler.
			case R.id.action_create_shortcut:
				IntentManager.sendEditTaskIntent(this,
						((TaskDetailFragment) getFragmentManager().findFragmentByTag(
								FRAG_DETAIL)).getTaskId());
				break;
		case R.id.action_discard:
			finish(); // without saving
			return true;
		case R.id.action_done:
			detailsFragment = (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL);
			// Unlike home, done closes the screen when not drilling up rather than navigating up
			// with parent 0.
			shouldGoUp = detailsFragment.renderDrillDownList();
			newParentId = detailsFragment.saveChanges(); // save
			if (shouldGoUp) {
				goUp(newParentId, false);
			}else{
				finish();
			}
			return true;
		case R.id.action_settings:
			Intent settings = new Intent(this,SettingsActivity.class);
			this.startActivity(settings);
			break;

		default:
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void dialogPositiveClick(int requestCode, long[] dialogArgIds) {
		
		// 2 is the request code of the delete confirmation
		if (requestCode == 2) {
			deleteTask();
		}
		else{
			// Request code 2 is the only one this activity issues.
			throw new IllegalStateException();
		}
	}

	/**
	 * Deletes through the fragment and then closes; the overridden finish also hides the keyboard.
	 */
	public void deleteTask() {
		((TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL)).delete();
		finish();
	}

	@Override
	public void onBackPressed() {
		
		TaskDetailFragment detailsFragment = (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL);
		// Back saves the same way home and done do, and when not drilling up it falls back to the
		// default back behaviour.
		boolean shouldGoUp = detailsFragment.renderDrillDownList();
		 long newParentId = detailsFragment.saveChanges();
		 if(shouldGoUp){
			 goUp(newParentId,false);
		 }else{
			 super.onBackPressed();
		 }
	}

	@Override
	public void finish() {
		// Every path that closes the screen (discard, delete, done, the pre-Jelly Bean up path)
		// passes here, so the soft keyboard is hidden using the container's window token first.
		View view = findViewById(R.id.item_detail_container);
		SystemUtility.hideKeyboard(this, view.getWindowToken());
		super.finish();
	}

	// from TaskDetailFragment.Callbacks
	@Override
	public void switchToParent(long newParentId) {
		// The fragment asks for this before it has saved, so goUp is told to save first.
		goUp(newParentId ,true);
	}

	private void goUp(long newParentId,boolean saveListChanges) {
		// Stored in a static field before any navigation starts; 0 means there is no parent to
		// drill into.
		SodaApplication.parentId = newParentId;
		if (saveListChanges) {//it is called from TaskDetailFragment and it has not been saved
			TaskDetailFragment detailsFragment = (TaskDetailFragment) getFragmentManager().findFragmentByTag(FRAG_DETAIL);
			detailsFragment.saveChanges();
		}
		Intent upIntent = NavUtils.getParentActivityIntent(this);

		// A fresh task with a synthesized back stack is built when the parent is not in this task
		// or when this activity is the task root.
		if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot()) {
			// TaskStackBuilder from android.app needs Jelly Bean; older releases start the parent
			// directly and close this screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// This activity is NOT part of this app's task, so create a new task when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
			} else {
				startActivity(upIntent);
				finish();
			}
		} else {
			// This activity is part of this app's task, so simply navigate up to the logical parent activity.
			NavUtils.navigateUpTo(this, upIntent);
		}
	}

	@Override
	public void dialogNegativeClick(int requestCode, long[] dialogArgIds) {
	}

	@Override
	public void dialogCancelled(int requestCode, long[] dialogArgIds) {
	}

}
