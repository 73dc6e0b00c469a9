/*
 * A dialog-styled activity that lets the user pick a task template for shared or edited content.
 * The subject, text, action and notify flag are read from the starting intent in onCreate, and
 * then a template picker dialog is shown. The picked template either opens the task editor
 * (ACTION_EDIT) or creates the task through ReceiveSharedContentActivity. The activity finishes
 * after a pick or a cancel.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.util.UIUtils;

public class TaskTemplateDialogPickerActivity extends Activity
		implements TaskTemplatePickerDialogFragment.OnDialogClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "TaskTemplateDialogPickerActivity";

	private String mExtraSubject;
	private String mExtraText;
	private boolean mNotifyTaskCreation;
	private String mAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.setTheme(UIUtils.getDialogTheme(this));
		// Window features must be requested before super.onCreate and before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mExtraSubject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
		mExtraText = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mAction = getIntent().getAction();
		// EXTRA_RETURN_RESULT is read as the flag that asks for a notice when the task is created;
		// it is false when absent.
		mNotifyTaskCreation = getIntent().getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false);

		FragmentManager fm = getFragmentManager();
		final TaskTemplatePickerDialogFragment dialog = TaskTemplatePickerDialogFragment.newInstance(0, 0L);

		if (savedInstanceState == null) {
			dialog.show(fm, null);
		}
	}

	@Override
	public void onClick(int id, long itemId) {
		// For the edit action, the user finishes the task in TaskDetailActivity, which is given
		// the template id and the shared text.
		if (Intent.ACTION_EDIT.equals(mAction)) {
			Intent taskDetailIntent = new Intent(this, TaskDetailActivity.class);
			taskDetailIntent.putExtra("template_id", itemId);
			taskDetailIntent.putExtra(Intent.EXTRA_SUBJECT, mExtraSubject);
			taskDetailIntent.putExtra(Intent.EXTRA_TEXT, mExtraText);
			startActivity(taskDetailIntent);
		} else {
			final boolean launchTaskDetail = true;
			// Any other action creates the task straight away and then opens its detail.
			ReceiveSharedContentActivity.createTaskImpl(this, mExtraSubject, mExtraText, itemId, launchTaskDetail,
					mNotifyTaskCreation);
		}
		finish();
	}

	@Override
	public void onCancel(int id) {
		// Cancelling also ends the activity, so no empty dialog window is left behind.
		finish();
	}
}
