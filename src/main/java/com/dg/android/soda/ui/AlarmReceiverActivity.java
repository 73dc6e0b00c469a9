/*
 * Shows the dialog behind a reminder notification: a snooze duration picker for the snooze action,
 * or an action chooser for the notification-dialog action. The action, reminder id and uuid come
 * from the intent on first creation and from the saved bundle after re-creation. A chosen snooze
 * reschedules the reminder and saves its task. A chosen action is sent to AlarmReceiverService
 * with the reminder id and uuid. Each outcome, cancel included, finishes the activity.
 */
package com.dg.android.soda.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dg.android.soda.R;
import com.dg.android.soda.service.AlarmReceiverService;
import com.dg.android.soda.ui.fragment.dialog.AlarmDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.DurationDialogFragment;
import com.dg.android.soda.ui.fragment.dialog.ReminderDialogFragment;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.DurationBean;

/**
 * Activity used for displaying dialogs when a notification is fired.
 */
public class AlarmReceiverActivity extends Activity implements DurationDialogFragment.OnDurationSetListener, AlarmDialogFragment.OnNotificationAction {
    private static final String TAG = AlarmReceiverActivity.class.getSimpleName();
    private static final String ARG_ACTION = "ARG_ACTION";
    
    /**
     * Restored in onCreate and saved in onSaveInstanceState; a reminder id of -1 means none was
     * supplied.
     */
    private String mAction;
    private long mReminderId;
    private String mReminderUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme and window feature have to be set before super.onCreate; on a locked screen a
        // full theme is shown over the lock screen, otherwise a titleless dialog theme is used.
        final KeyguardManager kgm = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));

        if (kgm.inKeyguardRestrictedInputMode()) {
            super.setTheme(UIUtils.getTheme(this));
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            super.setTheme(UIUtils.getDialogTheme(this));
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        super.onCreate(savedInstanceState);

        // A null bundle means first creation, so values come from the launching intent; on
        // re-creation, for example after rotation, the saved bundle is used.
        if (null == savedInstanceState) {
            mAction = getIntent().getAction();
            mReminderId = getIntent().getLongExtra(TableColumn.WeakEntityColumns._id.name(), -1);
            mReminderUuid = getIntent().getStringExtra(TableColumn.WeakEntityColumns.uuid.name());
        } else {
            mAction = savedInstanceState.getString(ARG_ACTION);
            mReminderId = savedInstanceState.getLong(TableColumn.WeakEntityColumns._id.name(), -1);
            mReminderUuid = savedInstanceState.getString(TableColumn.WeakEntityColumns.uuid.name());
        }

        if (StringUtils.isEmpty(mAction)) {
            // nothing to do without an action
            finish();
        }

        if (-1 == mReminderId) {
            finish();
        }

        // Dialogs are only created on first creation; after re-creation the fragment manager
        // restores the dialog that was showing.
        if (null == savedInstanceState) {
            if ("com.dg.soda.intent.action.SNOOZE".equals(mAction)) {
                SharedPreferences prefs = PrefsHelper.getSettings(this);
                // The picker starts at the user's snooze-delay preference, or the resource default
                // if none is set.
                int minutes = prefs.getInt(getString(R.string.key_pref_reminders_snooze_delay),
                        getResources().getInteger(R.integer.pref_reminders_snooze_delay_default));
                DurationDialogFragment.newInstance(taskTitle(prefs), new DurationBean(minutes), true)
                        .show(getFragmentManager(), TAG + "-" + ReminderDialogFragment.TAG);
            } else if ("com.dg.soda.intent.action.SODA_NOTIFICATION_DIALOG".equals(mAction)) {
                AlarmDialogFragment.newInstance(getString(R.string.reminder), mReminderId)
                        .show(getFragmentManager(), TAG + "-" + AlarmDialogFragment.TAG);
            } else {
                finish();
            }
        }
    }

    /**
     * Looks up the reminder, then its task; it returns null if either is missing, so the picker is
     * shown without a task title.
     */
    private String taskTitle(SharedPreferences prefs) {
        final Reminder r = ReminderManager.findById(this, "com.dg.soda", mReminderId);
        if (null != r) {
            final Task t = TaskManager.findById(this, "com.dg.soda", r.getTaskId(), true, false);
            if (null != t) {
                return t.getTitle();
            }
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ACTION, mAction);
        outState.putLong(TableColumn.WeakEntityColumns._id.name(), mReminderId);
        outState.putString(TableColumn.WeakEntityColumns.uuid.name(), mReminderUuid);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishes the shared UnlockScreenActivity instance, if one is set, once this activity is
        // no longer visible.
        if (UnlockScreenActivity.sUnlockScreenActivity != null) {
            UnlockScreenActivity.sUnlockScreenActivity.finish();
        }
    }

    @Override
    public void onDurationSet(int requestId, DurationBean duration) {
        int minutes = duration.toMinutes();
        // A duration of zero minutes or less snoozes nothing and just closes.
        if (minutes > 0) {
            Reminder currentReminder = ReminderManager.findById(this, "com.dg.soda", mReminderId);
            Task task = null == currentReminder ? null : TaskManager.findById(this, "com.dg.soda", currentReminder.getTaskId(), true, false);
            // The reminder is located in the task's own reminder list, and that list element is
            // edited below, so the change is in the task object that gets saved.
            final int reminderIndex = null == task ? -1 : task.getReminderList().indexOf(currentReminder);
            if (-1 == reminderIndex) {
                finish();
                return;
            }
            currentReminder = task.getReminderList().get(reminderIndex);
            // The notification to dismiss is found by the hash of the reminder's uuid.
            final int notificationId = currentReminder.getUuid().hashCode();
            NotificationHelper.dismissNotifications(this, new int[]{notificationId}, true);
            // The new alarm time is counted from the current time, not from the reminder's old
            // alarm.
            long newAlarm = CalendarHelper.addDelta(System.currentTimeMillis(), minutes).getTimeInMillis();
            NotificationHelper.setNewAlarmTime(task, currentReminder, newAlarm);
            TaskManager.save(this, "com.dg.soda", task, new Task(), false, false, null);
        }
        finish();
    }

    @Override
    public void onDurationDialogCancelled() {
        finish();
    }

    @Override
    public void onNotificationActionSelected(String action) {
        // The chosen action is handed to AlarmReceiverService with the reminder id and uuid, and
        // the activity closes right away without waiting for the service.
        Intent intent = new Intent(this, AlarmReceiverService.class);
        intent.setAction(action);
        intent.putExtra(TableColumn.WeakEntityColumns._id.name(), mReminderId);
        intent.putExtra(TableColumn.WeakEntityColumns.uuid.name(), mReminderUuid);
        startService(intent);
        finish();
    }

    @Override
    public void onNotificationActionCancelled() {
        finish();
    }
}
