/*
 * Turns text arriving from other apps into tasks: a plain-text share (ACTION_SEND) opens the task
 * editor, while a note-to-self auto-send action saves a task directly. Each path reads its own
 * template, fallback and keyword-removal preferences from the settings store and hands them to
 * createTask, which first resolves match-title mode, then either opens the template picker, saves
 * directly, or opens the editor. The static createTaskImpl and findTemplateByTitle are also called
 * by QuickAddActivity, so their parameters and sentinel returns are part of a shared contract.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.fragment.dialog.TaskTemplatePickerDialogFragment;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;

import java.util.List;
import java.util.regex.Pattern;

public class ReceiveSharedContentActivity extends Activity {
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action = getIntent().getAction();
		String type = getIntent().getType();
		mPrefs = PrefsHelper.getSettings(this);
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				Uri imageUri = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				if (imageUri != null) {
					System.out.println(">>>>> " + imageUri);
				}
			} else if (type.equals("text/plain")) {
				String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
				String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				// With only a text and no subject, a subject is cut from the text at the first dot
				// or newline, or at 30 characters when neither occurs. Example: "Buy milk. Then
				// eggs" has a dot at index 8 and no newline, giving "Buy milk...".
				if (StringUtils.isNotEmpty(subject) || StringUtils.isNotEmpty(text)) {
					if (StringUtils.isEmpty(subject)) {
						int indexOfDot = text.indexOf(".") >= 0 ? text.indexOf(".") : text.indexOf("\n");
						int indexOfEnter = text.indexOf("\n");
						int length;
						if (indexOfDot >= 0 || indexOfEnter >= 0) {
							if (indexOfDot < 0) {
								length = indexOfEnter;
							} else if (indexOfEnter < 0) {
								length = indexOfDot;
							} else {
								length = indexOfDot < indexOfEnter ? indexOfDot : indexOfEnter;
							}
						} else if (text.length() > 30) {
							length = 30;
						} else {
							length = text.length();
						}
						subject = text.substring(0, length) + "...";
					}
					// The share path passes ACTION_EDIT, so the task goes to the editor for review
					// instead of being saved directly.
					createTask(R.string.key_pref_task_template_for_app_sharing_no_matches, subject, text,
						mPrefs.getLong(getString(R.string.key_pref_task_template_for_app_sharing),
						TaskTemplatePickerDialogFragment.INBOX_ID), Intent.ACTION_EDIT,
						mPrefs.getBoolean(getString(R.string.key_pref_task_template_for_app_sharing_remove_keyword),
						false));
				}
			}
			this.finish();
		} else if ("com.google.android.gm.action.AUTO_SEND".equals(action)) {
			createTask(R.string.key_pref_task_template_for_note_to_self_no_matches,
				getIntent().getStringExtra(Intent.EXTRA_TEXT), null,
				mPrefs.getLong(getString(R.string.key_pref_task_template_for_note_to_self),
				TaskTemplatePickerDialogFragment.INBOX_ID), Intent.ACTION_INSERT,
				mPrefs.getBoolean(getString(R.string.key_pref_task_template_for_note_to_self_remove_keyword),
				false));
			this.finish();
		}
	}

	private void createTask(int prefKeyId, String subject, String note, long templateId, String action,
		boolean removeKeyword) {
		boolean isShowNotification = false;
		// Notifications are considered only for the direct-save path; the editor path never sets
		// this flag.
		if (Intent.ACTION_INSERT.equals(action)) {
			isShowNotification = mPrefs.getBoolean(getString(R.string.key_pref_task_template_notify_creation),
				Boolean.valueOf(getString(R.string.pref_task_template_notify_creation_default)));
		}

		// Title matching is resolved before the PICKER_ID check, so a "no matches" fallback
		// preference that itself selects the picker still opens the picker.
		if (templateId == TaskTemplatePickerDialogFragment.MATCH_TITLE_ID) {
			StringBuilder sb = new StringBuilder(subject);
			templateId = findTemplateByTitle(this, prefKeyId, sb, removeKeyword);
			subject = sb.toString();
		}

		if (templateId == TaskTemplatePickerDialogFragment.PICKER_ID) {
			invokeTaskTemplatePicker(subject, note, action, isShowNotification);
		} else if (Intent.ACTION_INSERT.equals(action)) {
			createTaskImpl(this, subject, note, templateId, true, isShowNotification);
		} else {
			Intent i = new Intent(this, TaskDetailActivity.class);
			i.putExtra("template_id", templateId);
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			i.putExtra(Intent.EXTRA_TEXT, note);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
		}
	}

	public static void createTaskImpl(Context ctx, String displayText, String note, long templateId,
		boolean showToast, boolean isShowNotification) {
		// The task starts as a copy of the template; the title is always replaced, and the note
		// only when one is given, so a null note keeps the template's own.
		Task task = TaskTemplateManager.createTaskFromTemplate(ctx, "com.dg.soda", templateId);
		task.setTitle(displayText);
		if (note != null) {
			task.setNote(note);
		}
		TaskManager.save(ctx, "com.dg.soda", task, new Task(), false, false, null);

		if (isShowNotification) {
			toast(ctx, ctx.getString(R.string.msg_task_saved_and_notified), showToast);
			NotificationHelper.notifyTaskCreatedByNoteToSelf(ctx, task, templateId);
		} else {
			toast(ctx, ctx.getString(R.string.msg_task_saved), showToast);
		}
	}

	private static void toast(Context ctx, String message, boolean showToast) {
		if (showToast) {
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void invokeTaskTemplatePicker(String displayText, String note, String action, boolean isShowNotification) {
		Intent i = new Intent(this, TaskTemplateDialogPickerActivity.class);
		i.setAction(action);
		i.putExtra(Intent.EXTRA_SUBJECT, displayText);
		i.putExtra(Intent.EXTRA_TEXT, note);
		// EXTRA_RETURN_RESULT carries the notification flag to the picker activity.
		i.putExtra(Intent.EXTRA_RETURN_RESULT, isShowNotification);
		startActivity(i);
	}

	/**
	 * Passing prefKeyId 0 makes an unmatched search return Long.MIN_VALUE instead of reading a
	 * fallback preference.
	 */
	public static long findTemplateByTitle(Context ctx, StringBuilder sb, boolean removeKeyword) {
		return findTemplateByTitle(ctx, 0, sb, removeKeyword);
	}

	/**
	 * Templates are tried in position order and the first whose trimmed title occurs anywhere in
	 * the text, ignoring case, wins. With removeKeyword the title is also removed where it stands
	 * as a whole word and runs of two spaces are halved; for example "Call mom Work" with a
	 * template "Work" becomes "Call mom". With no match, a positive prefKeyId returns the stored
	 * fallback (Inbox by default), otherwise Long.MIN_VALUE.
	 */
	public static long findTemplateByTitle(Context ctx, int prefKeyId, StringBuilder sb, boolean removeKeyword) {
		TaskTemplate result = null;
		List<TaskTemplate> all = TaskTemplateManager.findAllSortedByPosition(ctx, "com.dg.soda");
		for (TaskTemplate tt : all) {
			String regex = "(?is).*(" + Pattern.quote(tt.getTitle().trim()) + ").*";
			if (sb.toString().matches(regex)) {
				result = tt;
				if (removeKeyword) {
					String s = sb.toString();
					sb.setLength(0);
					// Note: "\\b" - matches at zero-width boundary between word and non-word characters
					sb.append(s.replaceAll("(?i)\\b(" + Pattern.quote(tt.getTitle().trim()) + ")\\b", "").trim()
						.replace("  ", " "));
				}
				break;
			}
		}
		if (result != null) {
			return result.getId();
		} else if (prefKeyId > 0) {
			return PrefsHelper.getSettings(ctx).getLong(ctx.getString(prefKeyId),
				TaskTemplatePickerDialogFragment.INBOX_ID);
		} else {
			return Long.MIN_VALUE;
		}
	}
}
