/*
 * Background handler for the buttons of reminder notifications. onHandleIntent reads the action
 * and the id and uuid extras and returns early without an action or an id; a quick-add task
 * notification reacts only to DONE. Snooze and the dialog action are handed to
 * AlarmReceiverActivity; the other actions load the reminder, clear its notification, then dismiss
 * it, skip the task's recurrence, complete the task or open the task editor. complete and the skip
 * path read two task settings from the preferences, with defaults from string resources.
 */
package com.dg.android.soda.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.AlarmReceiverActivity;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderStatusEnum;

import java.util.Collections;

/**
 * Handles the actions of a reminder notification (dismiss, snooze, skip, done, edit, dialog); the
 * extras carry the reminder's id and uuid, or the task's for the done action of a quick-added task.
 */
public class AlarmReceiverService extends IntentService {
    private static final String TAG = AlarmReceiverService.class.getSimpleName();

    public AlarmReceiverService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // On Android O and later the service runs in the foreground with a notification while it
        // works; the finally block removes it on every return path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(TAG.hashCode(), NotificationHelper.buildForegroundNotification(this, intent.getAction()));
        }

        try {
            final String action = intent.getAction();
            final long id = intent.getLongExtra(TableColumn.WeakEntityColumns._id.name(), -1L);
            final String uuid = intent.getStringExtra(TableColumn.WeakEntityColumns.uuid.name());
            // -1 marks a missing id; with it, or with an empty action, nothing is done.
            if (StringUtils.isEmpty(action) || id == -1L) {
                return;
            }
            Log.d(TAG, String.format("onHandleIntent action:%s id:%s", action, id));

            // the notification of a task created by note to self carries the task
            if (intent.getBooleanExtra("com.dg.soda.intent.QUICK_ADD_NOTIF_ACTION", false)) {
                if ("com.dg.soda.intent.action.DONE".equals(action)) {
                    // Notification ids are the uuid's hashCode; a null uuid passes null instead of
                    // an array.
                    NotificationHelper.dismissNotifications(this, notificationIds(uuid), false);
                    complete(id);
                }
                return;
            }

            if ("com.dg.soda.intent.action.SNOOZE".equals(action)
                    || "com.dg.soda.intent.action.SODA_NOTIFICATION_DIALOG".equals(action)) {
                closeNotificationPanel();
                startActivity(alarmReceiverIntent(action, id, uuid));
                return;
            }

            final Reminder reminder = ReminderManager.findById(this, "com.dg.soda", id);
            // The notification is cleared even when the reminder no longer exists.
            NotificationHelper.dismissNotifications(this, notificationIds(uuid), false);
            if (reminder == null) {
                // A missing reminder still leads to the next alarm being scheduled.
                NotificationHelper.setNextAlarm(this);
                return;
            }

            if ("com.dg.soda.intent.action.DISMISS".equals(action)) {
                ReminderManager.updateStatusByUuid(this, "com.dg.soda",
                        Collections.singletonList(reminder.getUuid()), ReminderStatusEnum.Dismissed);
                NotificationHelper.setNextAlarm(this);

            } else if ("com.dg.soda.intent.action.SKIP".equals(action)) {
                // If the task is not found nothing is skipped, although its notification is
                // already gone.
                final Task task = TaskManager.findById(this, "com.dg.soda", reminder.getTaskId(), true, false);
                if (task != null) {
                    SharedPreferences settings = PrefsHelper.getSettings(this);
                    TaskManager.skipRecurrence(this, "com.dg.soda", task, disableRecurrence(settings), removeStatus(settings));
                }

            } else if ("com.dg.soda.intent.action.DONE".equals(action)) {
                complete(reminder.getTaskId());

            } else if ("com.dg.soda.intent.action.EDIT".equals(action)) {
                closeNotificationPanel();
                Intent edit = new Intent(this, TaskDetailActivity.class);
                edit.putExtra("item_id", reminder.getTaskId());
                // MULTIPLE_TASK together with NEW_TASK opens the editor in a fresh task even when
                // one is already open.
                edit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(edit);
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }
    }

    private void complete(long taskId) {
        // Nothing happens if the task cannot be found.
        if (TaskManager.findById(this, "com.dg.soda", taskId, false, false) == null) {
            return;
        }
        SharedPreferences settings = PrefsHelper.getSettings(this);
        TaskManager.toggleCompleted(this, "com.dg.soda", taskId, true, disableRecurrence(settings), removeStatus(settings));
    }

    private boolean disableRecurrence(SharedPreferences settings) {
        // The default is a string resource parsed with Boolean.valueOf, so anything but "true"
        // (case ignored) means false.
        return settings.getBoolean(getString(R.string.key_pref_task_disable_recurrence),
                Boolean.valueOf(getString(R.string.pref_task_disable_recurrence_default)));
    }

    private boolean removeStatus(SharedPreferences settings) {
        return settings.getBoolean(getString(R.string.key_pref_events_remove_status),
                Boolean.valueOf(getString(R.string.pref_events_remove_status_default)));
    }

    private static int[] notificationIds(String uuid) {
        return uuid != null ? new int[]{uuid.hashCode()} : null;
    }

    private Intent alarmReceiverIntent(String action, long id, String uuid) {
        Intent intent = new Intent(this, AlarmReceiverActivity.class);
        intent.setAction(action);
        intent.putExtra(TableColumn.WeakEntityColumns._id.name(), id);
        intent.putExtra(TableColumn.WeakEntityColumns.uuid.name(), uuid);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    private void closeNotificationPanel() {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade so the activity started
        // next can be seen.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
