/*
 * Builds and posts the app's Android notifications for task reminders, for tasks created from
 * note-to-self messages, for cloud messages and for background work, and it schedules or cancels
 * the system alarm that wakes the app for the next reminder. notifyReminder is the main path: it
 * loads a reminder and its task, re-arms the reminder or marks it fired, saves the task, and then
 * builds a notification. That notification's sound, vibration, LEDs, ongoing flag and buttons each
 * come from a per-reminder preference when one is set, and from the shared settings otherwise. The
 * reminder uuid's hashCode is used as the alarm request code, as the request code of every
 * reminder action PendingIntent and as the notification id, so one number finds all of them again.
 * On Android 8 and later, sound and vibration are carried by a channel whose id is derived from
 * those settings. The transient preferences store the last notification time, which keeps
 * reminders fired close together quiet.
 */
package com.dg.android.soda.ui.helper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.service.AlarmReceiverService;
import com.dg.android.soda.ui.phone.TaskDetailActivity;
import com.dg.android.soda.util.DateHelper;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.data.accessor.dao.task.ReminderDao;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.manager.TaskTemplateManager;
import com.dg.soda.data.accessor.manager.WeakEntityManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.datastore.TableColumn.TaskColumns;
import com.dg.soda.datastore.TableColumn.WeakEntityColumns;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.entity.template.TaskTemplate;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum;
import com.google.android.gms.location.Geofence;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public class NotificationHelper {

    private static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Joins the parts of the channel key built in buildChannelId, so separate values cannot run
     * together.
     */
    private static final String SEPARATOR = "|";

    private NotificationHelper() {
    }

    /**
     * Find the reminder with the specified id and post a notification
     *
     * @param context: used to query for the task data
     */
    public static void notifyReminder(Context context, Intent intent) {
        //get reminder
        Reminder reminder = ReminderManager.findById(context, "com.dg.soda", intent.getLongExtra(WeakEntityColumns._id.name(), 0));

        //get task
        Task task = null;
        // When the reminder exists but its task is missing or already completed, the reminder is
        // stored with status Fired. For a completed task, the task's active-reminder flag is also
        // reset and patched. The reminder id comes from the intent extra and defaults to 0 when
        // the extra is absent.
        if (reminder != null) {
            task = TaskManager.findById(context, "com.dg.soda", reminder.getTaskId(), true, false);
            // A completed value greater than zero means the task is done; zero or less is treated
            // as open.
            if (task == null || task.getCompleted() > 0) {
                reminder.setStatus(ReminderStatusEnum.Fired.value());
                ReminderManager.update(context, "com.dg.soda", reminder);
                if (task != null && task.getCompleted() > 0) {
                    TaskManager.resetActiveReminderFlag(task);
                    TaskManager.patchReminder(context, "com.dg.soda", task);
                }
            }
        }

        // No notification is posted when the reminder or task is missing, the task is completed,
        // or canBeSnoozed rejects the reminder. The next alarm is still scheduled, so the chain of
        // reminder alarms keeps running even when this one is dropped.
        if (reminder == null || task == null || task.getCompleted() > 0 || !ReminderManager.canBeSnoozed(reminder)) {
            //reminder not found, invalid or already dismissed, check for next reminder
            NotificationHelper.setNextAlarm(context);
            return;
        }

        //use the task's instance of the reminder
        int position = task.getReminderList().indexOf(reminder);
        // Swaps the reminder loaded by id for the equal instance held in the task's list, so the
        // changes below are written when the task is saved. The list must contain an equal
        // reminder; otherwise indexOf returns -1 and get throws IndexOutOfBoundsException.
        reminder = task.getReminderList().get(position);

        //preferences
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
        // Transient preferences hold the time of the last reminder notification.
        // shouldRingAndVibrate reads it, and it is written again just before notify.
        SharedPreferences transientPrefs = PrefsHelper.getTransientPreferences(context);
        Resources resources = context.getResources();

        //enable reminder globally
        boolean remindersEnabled = sharedPrefs.getBoolean(resources.getString(R.string.key_pref_reminders_enabled), Boolean.parseBoolean(resources.getString(R.string.pref_reminders_enabled_default)));

        //enable repeated reminder (snooze)
        boolean remindersNaggingEnabled = reminder.getPreference().getNagging() != null ? reminder.getPreference().getNagging() > 0 : sharedPrefs.getBoolean(resources.getString(R.string.key_pref_reminders_nagging_enabled), Boolean.parseBoolean(resources.getString(R.string.pref_reminders_nagging_enabled_default)));

        //enable permanent reminder
        boolean permanentReminder = isOngoingAlarm(context, reminder);

        //reminder snooze interval
        int remindersNaggingInterval = reminder.getPreference().getNagging() != null ? reminder.getPreference().getNagging() : sharedPrefs.getInt(resources.getString(R.string.key_pref_reminders_nagging_interval), resources.getInteger(R.integer.pref_reminders_nagging_interval_default));

        //calculate repeated reminder (snooze), but not for geo fences
        long newReminderInMilliseconds = 0;
        // A per-reminder nagging value overrides the settings twice: it enables nagging only when
        // greater than 0, and it is also the interval. For example, nagging 10 enables snoozing
        // with interval 10, while nagging 0 disables it and the reminder ends up Fired. Geofence
        // reminders skip this block entirely, so they are neither re-armed nor saved here.
        if (reminder.getType() != ReminderTypeEnum.Geofence.value()) {
            if (remindersEnabled && remindersNaggingEnabled) {
                // The new alarm time is the current time plus the nagging interval as interpreted
                // by CalendarHelper.addDelta. When reminders or nagging are off, the value stays 0
                // and the Fired branch below is taken.
                Calendar calendar = CalendarHelper.addDelta(System.currentTimeMillis(), remindersNaggingInterval);
                newReminderInMilliseconds = calendar.getTimeInMillis(); //get date in milliseconds
            }

            //update reminder
            if (newReminderInMilliseconds > 0) {
                // Moves the alarm forward and marks the reminder Snoozed, so the reminder fires
                // again after the interval instead of being finished.
                reminder.setAlarm(newReminderInMilliseconds);
                reminder.setStatus(ReminderStatusEnum.Snoozed.value());
            } else {
                reminder.setStatus(ReminderStatusEnum.Fired.value());
            }
            // Flags the reminder as changed before the owning task, which holds it through its
            // reminder list, is saved.
            reminder.setState(WeakEntityEnum.EntityState.Changed);

            //update task
            TaskManager.save(context, "com.dg.soda", task, new Task(), false, false, null);
        }

        //do notify
        if (remindersEnabled) {
            // The screen is woken before the notification is built, and only when reminders are
            // enabled at all.
            turnScreenOn(context);

            //sound
            Uri soundUri = null;
            // Both stay null when shouldRingAndVibrate returns false. That produces a silent,
            // non-vibrating channel on Android 8+ and nothing set on the builder below that
            // version.
            long[] vibrationPattern = null;
            if (shouldRingAndVibrate(context, sharedPrefs, transientPrefs)) {
                soundUri = getSound(context, reminder);
                vibrationPattern = addVibrate(context, reminder);
            }

            //create notification channel
            String channelId = "com.dg.soda.DEFAULT_CHANNEL_ID";
            // On Android 8 and later, the channel id depends on the chosen sound and vibration. On
            // older versions the default id is kept, and NotificationCompat does not use it there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel(context, soundUri, vibrationPattern, transientPrefs);
            }
            // PRIORITY_MAX is what ranks the notification before Android 8, where channels do not
            // exist. Auto-cancel is off, so tapping the notification does not remove it by itself.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_REMINDER)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(task.getTitle())
                    .setTicker(task.getTitle())
                    .setOngoing(permanentReminder)
                    .setAutoCancel(false);

            //set notification sound and vibration if <26, otherwise the channel carries them
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Below Android 8, sound and vibration go on the notification itself, since no
                // channel carries them.
                if (soundUri != null) {
                    builder.setSound(soundUri);
                }
                if (vibrationPattern != null) {
                    builder.setVibrate(vibrationPattern);
                }
            }

            // Geofence reminders show the place name and address, prefixed by the transition from
            // the KEY_MOVEMENT extra. For example, an exit transition yields the bracketed exiting
            // label followed by the name and address. A missing extra defaults to -1, which
            // matches no case, so no prefix is added.
            if (reminder.getType() == ReminderTypeEnum.Geofence.value()) {
                StringBuilder content = new StringBuilder();
                int movement = intent.getIntExtra("KEY_MOVEMENT", -1);
                switch (movement) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                        content.append("(")
                                .append(context.getString(R.string.entering))
                                .append(") ");
                        break;
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        content.append("(")
                                .append(context.getString(R.string.exiting))
                                .append(") ");
                        break;
                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        content.append("(")
                                .append(context.getString(R.string.dwell))
                                .append(") ");
                        break;
                }
                // Assumes a geofence reminder always has a place attached.
                content.append(reminder.getPlace().getName());
                if (StringUtils.isNotEmpty(reminder.getPlace().getAddress())) {
                    content.append(", ").append(reminder.getPlace().getAddress());
                }
                builder.setContentText(content.toString());
            } else { //date-time based reminder
                // bitmap
                if (task.getDueDateMod() == DateModifier.Floating.value()) {
                    // Floating-date tasks are marked visually: from API 21 with an accent color,
                    // and before that with a green large icon. The drawable must be a
                    // BitmapDrawable for this cast to succeed.
                    if (SystemUtility.getOsVersionSdk() >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(context.getResources().getColor(com.dg.android.soda.R.color.bigIconFloating));
                    } else {
                        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(com.dg.android.soda.R.drawable.ic_green_notification);
                        Bitmap bitmap = drawable.getBitmap();
                        builder.setLargeIcon(bitmap);
                    }
                }

                // basedOn 0 ties the reminder to the due date and 1 to the start date. The text
                // reads, for example, "<Due date label>: <date>, <time>, <reminder description>",
                // and the time appears only if one is set. When the matching date is 0 or basedOn
                // has another value, no content text is set.
                if (reminder.getBasedOn() == 0 && task.getDueDate() > 0) {
                    final StringBuilder text = new StringBuilder(context.getString(R.string.due_date)).append(": ");
                    text.append(DateFormat.format(DateHelper.getDateFormatTaskFilter(context), task.getDueDate()));
                    if (task.isDueTimeSet()) {
                        text.append(", ").append(DateHelper.formatTime(context, task.getDueDate()));
                    }
                    text.append(", ").append(ReminderFormatter.formatReminder(context, reminder, task.getTimeZone()));
                    builder.setContentText(text.toString());
                } else if (reminder.getBasedOn() == 1 && task.getStartDate() > 0) {
                    final StringBuilder text = new StringBuilder(context.getString(R.string.start_date)).append(": ");
                    text.append(DateFormat.format(DateHelper.getDateFormatTaskFilter(context), task.getStartDate()));
                    if (task.isStartTimeSet()) {
                        text.append(", ").append(DateHelper.formatTime(context, task.getStartDate()));
                    }
                    text.append(", ").append(ReminderFormatter.formatReminder(context, reminder, task.getTimeZone()));
                    builder.setContentText(text.toString());
                }

                // Recurring tasks show their formatted recurrence as sub text.
                if (StringUtils.isNotEmpty(task.getRepeatPattern())) {
                    builder.setSubText(RecurrenceHelper.formatRecurrence(context, task));
                }
            }
            //activity
            if (!isActionsDialogWanted(context)) {
                // When the actions dialog is wanted, no buttons are added; the content intent
                // below then opens the dialog action instead. The swipe and open handlers are
                // attached in both cases.
                addDismissAction(context, reminder, builder);
                addSnoozeAction(context, reminder, builder);
                addSkipAction(context, reminder, builder, task);
                addDoneAction(context, reminder, builder);
            }
            addSwipeAction(context, reminder, builder);
            addOpenAction(context, reminder, builder, getAction(context));

            // Insistent sound and LEDs are applied as flags on the built Notification, not through
            // the builder.
            Notification notification = builder.build();
            addInsistentSound(context, reminder, notification);
            addLights(context, reminder, notification);
            // Records this notification's time before posting, so a reminder firing within the
            // next 6000 ms is kept silent when the only-one-alarm setting is on.
            transientPrefs.edit().putLong(context.getString(R.string.key_pref_last_notification_time), System.currentTimeMillis()).apply();
            // The id is the reminder uuid's hashCode, so a snoozed reminder that fires again
            // replaces its earlier notification instead of stacking a second one.
            NotificationManagerCompat.from(context).notify(reminder.getUuid().hashCode(), notification);
        }
    }

    /**
     * Returns false only when the only-one-alarm setting is on and the previous reminder
     * notification was posted within the last 6000 ms. For example, a last time of t gives false
     * at t+4000 and true at t+7000. With no stored time the default 0 makes the gap huge, so the
     * result is true.
     */
    private static boolean shouldRingAndVibrate(Context context, SharedPreferences sharedPrefs, SharedPreferences transientPrefs) {
        boolean onlyOneNotification = sharedPrefs.getBoolean(context.getString(R.string.key_pref_only_one_alarm_at_same_time), Boolean.valueOf(context.getString(R.string.pref_only_one_alarm_default)));
        System.out.println(">>>> onlyOneNotification = " + onlyOneNotification);
        boolean shouldRingAndVibrate = true;
        if (onlyOneNotification) {
            long lastNotificationTime = transientPrefs.getLong(context.getString(R.string.key_pref_last_notification_time), 0L);
            System.out.println(">>>> lastNotifTime = " + lastNotificationTime);
            // The comparison is strict, so a gap of exactly 6000 ms still suppresses sound and
            // vibration.
            shouldRingAndVibrate = (System.currentTimeMillis() - lastNotificationTime) > 6000L;
        }
        Log.d(TAG, ">>>> shouldRingAndVibrate: " + shouldRingAndVibrate);
        return shouldRingAndVibrate;
    }



    /**
     * Posts a notification on the silent channel saying which template produced the task, or the
     * Inbox when templateId is 0 or below or the template is not found. Tapping opens
     * TaskDetailActivity for the task, and one Done button sends the DONE action to
     * AlarmReceiverService with the quick-add flag, so the task can be completed without opening
     * the app.
     */
    public static void notifyTaskCreatedByNoteToSelf(Context context, Task task, long templateId) {

        //get template
        TaskTemplate template = null;
        if (templateId > 0) {
            template = TaskTemplateManager.findById(context, "com.dg.soda", templateId);
        }

        // Falls back to the Inbox label when there is no template to name.
        String templateTitle = template != null ? template.getTitle() : context.getString(R.string.Inbox);
        String message = String.format(context.getString(R.string.msg_task_created_by_template_matcher), templateTitle);

        // Every such notification is posted as the summary of the same group. Its ongoing flag
        // follows only the global setting, because no reminder preference exists here.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.dg.soda.SILENT_CHANNEL_ID")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(task.getTitle())
                .setTicker(task.getTitle())
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(isOngoingAlarm(context))
                .setGroup("soda-noteToSelf")
                .setGroupSummary(true);

        //intent
        Intent notificationIntent = new Intent(context, TaskDetailActivity.class);
        notificationIntent.putExtra("item_id", task.getId());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // The task uuid's hashCode is the request code. FLAG_CANCEL_CURRENT replaces an earlier
        // PendingIntent for the same task, so the item_id extra is always the current one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, task.getUuid().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);

        //add done action
        Intent action = new Intent(context, AlarmReceiverService.class);
        action.setAction("com.dg.soda.intent.action.DONE");
        action.putExtra("com.dg.soda.intent.QUICK_ADD_NOTIF_ACTION", true);
        action.putExtra(TaskColumns._id.name(), task.getId());
        action.putExtra(TaskColumns.uuid.name(), task.getUuid());
        // This uses the same request code as the content intent, but it is a service PendingIntent
        // rather than an activity one, so the two do not replace each other.
        final PendingIntent pActionIntent = PendingIntent.getService(context, task.getUuid().hashCode(), action, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(R.drawable.ic_action_accept_dark, context.getString(R.string.action_done), pActionIntent);

        Notification notification = builder.build();
        // Keyed by the task uuid's hashCode, so a later notification for the same task replaces
        // this one.
        NotificationManagerCompat.from(context).notify(task.getUuid().hashCode(), notification);
    }

    /**
     * Wakes the screen only when the wake-screen setting is on and the screen is off. It does this
     * with a timed full wake lock for the configured number of seconds. Any exception is
     * swallowed, so a failure here never stops the reminder from being posted.
     */
    private static void turnScreenOn(Context context) {
        //preferences
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);

        boolean turnScreenOnWanted = sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_wake_screen), Boolean.valueOf(context.getString(R.string.pref_reminders_wake_screen_default)));
        if (!turnScreenOnWanted) {
            return;
        }
        try {
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) {
                int turnScreenOnInterval = sharedPrefs.getInt(context.getString(R.string.key_pref_reminders_wake_screen_interval), context.getResources().getInteger(R.integer.pref_reminders_wake_screen_interval_default));
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "wake_lock_screen");
                // The interval is stored in seconds and turned into milliseconds; for example, 10
                // becomes 10000 ms. The timed acquire releases the lock by itself, and
                // ON_AFTER_RELEASE keeps the screen lit briefly afterward.
                wl.acquire(turnScreenOnInterval * 1000);
            }
        } catch (Exception ignore) {
        }
    }

    private static boolean isDismissEnabled(Context context) {
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
        // Controls whether ongoing reminder notifications get an explicit Dismiss button.
        return sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_dismiss), Boolean.parseBoolean(context.getString(R.string.pref_reminders_dismiss_default)));
    }

    private static boolean isOngoingAlarm(Context context) {
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
        // The global ongoing setting, used when a reminder has no permanent preference of its own.
        return sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_ongoing), Boolean.parseBoolean(context.getString(R.string.pref_reminders_ongoing_default)));
    }

    /**
     * @param context: used to query for the preference
     * @param reminder: the alarm to be checked
     * @return: the reminder is permanent
     */
    private static boolean isOngoingAlarm(Context context, Reminder reminder) {
        // A non-null per-reminder permanent value overrides the setting: 1 means ongoing and any
        // other value means not ongoing. Only null falls back to the global setting.
        boolean permanentReminder = false;
        if (reminder.getPreference().getPermanent() != null) {
            permanentReminder = reminder.getPreference().getPermanent() == 1;
        } else {
            permanentReminder = isOngoingAlarm(context);
        }
        return permanentReminder;
    }

    /**
     * Sets the tap target to AlarmReceiverService, with the action from getAction and the reminder
     * id and uuid as extras. The action is the dialog action or the edit action, depending on the
     * dialog setting.
     */
    private static void addOpenAction(Context context, Reminder reminder, NotificationCompat.Builder builder, String action) {
        Intent notificationIntent = new Intent(context, AlarmReceiverService.class);
        notificationIntent.setAction(action);
        notificationIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
        notificationIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
        PendingIntent contentIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
    }

    /**
     * Only notifications that can be swiped away get a delete intent; clearing them sends DISMISS
     * to the service. Ongoing notifications cannot be swiped, which is why addDismissAction covers
     * them with a button instead.
     */
    private static void addSwipeAction(Context context, Reminder reminder, NotificationCompat.Builder builder) {
        if (!isOngoingAlarm(context, reminder)) {
            Intent dismissIntent = new Intent(context, AlarmReceiverService.class);
            dismissIntent.setAction("com.dg.soda.intent.action.DISMISS");
            dismissIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            dismissIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
            PendingIntent deleteIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setDeleteIntent(deleteIntent);
        }
    }

    /**
     * The Dismiss button appears only on ongoing notifications, and only when the dismiss setting
     * is on. This is the counterpart of the swipe handler above.
     */
    private static void addDismissAction(Context context, Reminder reminder, NotificationCompat.Builder builder) {
        if (isOngoingAlarm(context, reminder) && isDismissEnabled(context)) {
            Intent dismissIntent = new Intent(context, AlarmReceiverService.class);
            dismissIntent.setAction("com.dg.soda.intent.action.DISMISS");
            dismissIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            dismissIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
            final PendingIntent pDismissIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_action_cancel_dark, context.getString(R.string.dismiss), pDismissIntent);
        }
    }

    /**
     * All reminder action PendingIntents share the uuid-hash request code but carry different
     * action strings. Intents with different actions count as different PendingIntents, so Snooze,
     * Skip, Done and Dismiss do not overwrite each other.
     */
    private static void addSnoozeAction(Context context, Reminder reminder, NotificationCompat.Builder builder) {
        if (PrefsHelper.getSettings(context).getBoolean(context.getString(R.string.key_pref_reminders_snooze), Boolean.parseBoolean(context.getString(R.string.pref_reminders_snooze_default)))) {
            Intent snoozeIntent = new Intent(context, AlarmReceiverService.class);
            snoozeIntent.setAction("com.dg.soda.intent.action.SNOOZE");
            snoozeIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            snoozeIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
            final PendingIntent pSnoozeIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_action_alarm_dark, context.getString(R.string.snooze), pSnoozeIntent);
        }
    }

    private static void addSkipAction(Context context, Reminder reminder, NotificationCompat.Builder builder, Task task) {
        //preferences
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
        // Skip is offered only for tasks with a repeat pattern, only when that pattern does not
        // contain FREQ=PARENT, and only when the skip setting is on.
        if (StringUtils.isNotEmpty(task.getRepeatPattern()) && !StringUtils.contains(task.getRepeatPattern(), "FREQ=PARENT") && sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_skip), Boolean.valueOf(context.getString(R.string.pref_reminders_skip_default)))) {
            final Intent skipIntent = new Intent(context, AlarmReceiverService.class);
            skipIntent.setAction("com.dg.soda.intent.action.SKIP");
            skipIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            skipIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
            final PendingIntent pSkipIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), skipIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_action_next_item_dark, context.getString(R.string.action_skip), pSkipIntent);
        }
    }

    private static void addDoneAction(Context context, Reminder reminder, NotificationCompat.Builder builder) {
        //preferences
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);

        // The Done button is shown only when the complete setting is on.
        if (sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_complete), Boolean.parseBoolean(context.getString(R.string.pref_reminders_complete_default)))) {
            final Intent completeIntent = new Intent(context, AlarmReceiverService.class);
            completeIntent.setAction("com.dg.soda.intent.action.DONE");
            completeIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            completeIntent.putExtra(WeakEntityColumns.uuid.name(), reminder.getUuid());
            final PendingIntent pCompleteIntent = PendingIntent.getService(context, reminder.getUuid().hashCode(), completeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_action_accept_dark, context.getString(R.string.action_done), pCompleteIntent);
        }
    }

    /**
     * Returns null while a call is active, so a reminder never rings over a phone call. A non-null
     * per-reminder sound overrides the setting even when it is empty. In that case getRingtoneUri
     * returns null and the reminder is silent.
     */
    private static Uri getSound(Context context, Reminder reminder) {
        if (isCallStateIdle(context)) {
            final SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);

            String soundPath = reminder.getPreference().getSound() != null ? reminder.getPreference().getSound() : sharedPrefs.getString(context.getString(R.string.key_pref_reminders_sound), null);
            return getRingtoneUri(soundPath);
        }

        return null;
    }

    /**
     * Adds FLAG_INSISTENT, which repeats the sound until the user reacts, only when no call is
     * active and a ringtone can be resolved. A per-reminder insistent value of 1 turns it on, and
     * any other non-null value leaves it off. Only null falls back to the setting.
     */
    private static void addInsistentSound(Context context, Reminder reminder, Notification notification) {
        if (isCallStateIdle(context)) {
            final SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
            String soundPath = reminder.getPreference().getSound() != null ? reminder.getPreference().getSound() : sharedPrefs.getString(context.getString(R.string.key_pref_reminders_sound), null);
            Ringtone ringtone = getRingtone(context, soundPath);
            if (ringtone != null) {
                if (reminder.getPreference().getInsistent() != null) {
                    if (reminder.getPreference().getInsistent() == 1) {
                        notification.flags |= Notification.FLAG_INSISTENT;
                    }
                } else {
                    boolean insistentSoundWanted = sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_insistent), Boolean.valueOf(context.getString(R.string.pref_reminders_insistent_default)));
                    if (insistentSoundWanted) {
                        notification.flags |= Notification.FLAG_INSISTENT;
                    }
                }
            }
        }
    }

    private static long[] addVibrate(Context context, Reminder reminder) {
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);

        // The pattern is a wait in ms followed by alternating on and off durations: start at once,
        // vibrate 500, pause 400, vibrate 500.
        final long[] vPattern = {0, 500, 400, 500};

        // The per-reminder vibrate value is passed to emptyToDefault together with the settings
        // value, which itself falls back to the resource default.
        final String vibrateRingerValue = StringUtils.emptyToDefault(reminder.getPreference().getVibrate(),
                                sharedPrefs.getString(context.getString(R.string.key_pref_reminders_vibrate),
                                context.getString(R.string.pref_reminders_vibrate_default)));
        boolean vibrateRinger = false;
        // vibrate_always always vibrates. vibrate_in_silent_mode vibrates only when the ringer is
        // silent or set to vibrate. Any other value means no vibration.
        if (vibrateRingerValue.equals("vibrate_always")) {
            vibrateRinger = true;
        } else if (vibrateRingerValue.equals("vibrate_in_silent_mode")) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                    ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibrateRinger = true;
            }
        }

        // Null tells the callers to disable vibration, both on the channel and on the pre-Android
        // 8 builder.
        return vibrateRinger ? vPattern : null;
    }

    private static void addLights(Context context, Reminder reminder, Notification notification) {
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);

        //set led color
        Integer ledColor = null;
        // A non-null per-reminder LED color wins: an empty string turns the light off, and any
        // other value is parsed with green as the fallback color. When it is null, the global LED
        // switch and color apply.
        if (reminder.getPreference().getLedColor() != null) {
            if (StringUtils.isNotEmpty(reminder.getPreference().getLedColor())) {
                ledColor = UIUtils.parseColor(reminder.getPreference().getLedColor(), Color.GREEN);
            }
        } else {
            boolean ledEnabled = sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_led_enabled), Boolean.valueOf(context.getString(R.string.pref_reminders_led_enabled_default)));
            if (ledEnabled) {
                ledColor = sharedPrefs.getInt(context.getString(R.string.key_pref_reminders_led), context.getResources().getInteger(R.integer.pref_reminders_led_default));
            }
        }

        if (ledColor != null) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = ledColor;
            // The LED blinks in a repeating cycle of 300 ms on and 800 ms off.
            notification.ledOnMS = 300;  //keep flashing
            notification.ledOffMS = 800;
        }
    }

    /**
     * Cancels the specified notifications
     *
     * @param context: used to stop the notifications and cancel the alarms
     * @param notificationIds: notification ids
     * @param nextReminder: also cancel the matching system alarms
     */
    public static void dismissNotifications(Context context, int[] notificationIds, boolean nextReminder) {
        // A null or empty array does nothing. Each id is also used as an alarm request code when
        // nextReminder is true, which works because reminder notifications and alarms share the
        // uuid hash.
        if (notificationIds != null && notificationIds.length > 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int notificationId : notificationIds) {
                notificationManager.cancel(notificationId);
                if (nextReminder) {
                    cancelAlarm(context, notificationId);
                }
            }
        }
    }

    /**
     * Removes every notification posted by the app, then cancels the system alarm belonging to the
     * next pending reminder that ReminderDao finds.
     */
    public static void cancelAllNotificationAndAlarms(Context context) {
        //clear notifications
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        Reminder reminder = ReminderDao.findNextReminder(context, "com.dg.soda");
        if (reminder != null) {

            //clear next alarm
            cancelAlarm(context, reminder.getUuid().hashCode());
        }
    }

    /**
     * Cancel the specified alarm
     *
     * @param context: used to query and build the intent and cancel the alarm
     * @param hash: the alarm to cancel
     */
    private static void cancelAlarm(Context context, int hash) {
        // Rebuilds an intent with the same action, package and request code as setNextAlarm.
        // PendingIntent matching ignores extras, so the missing id extra does not prevent the
        // match, and AlarmManager.cancel removes the scheduled alarm.
        Log.d(TAG, String.format("Cancel system alarm: hash %s", hash));

        Intent alarmIntent = new Intent("com.dg.soda.intent.action.ALARM");
        alarmIntent.setPackage(context.getPackageName());
        alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);  //allows the intent to include package that are stopped (apps that force stopped)
        // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this request code before it
        // is passed to cancel.
        final PendingIntent pReminderIntent = PendingIntent.getBroadcast(context, hash, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pReminderIntent);
    }

    /**
     * Schedules the system alarm for the next reminder
     *
     * @param context: used to query for a reminder and broadcast the alarm intent
     */
    public static void setNextAlarm(Context context) {
        // Schedules an alarm only for the reminder ReminderDao reports as next. When there is
        // none, nothing is scheduled or cancelled here.
        final Reminder reminder = ReminderDao.findNextReminder(context, "com.dg.soda");
        if (reminder != null) {
            //build intent
            final Intent alarmIntent = new Intent("com.dg.soda.intent.action.ALARM");
            alarmIntent.setPackage(context.getPackageName());
            alarmIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            alarmIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);  //allows the intent to include package that are stopped (apps that force stopped)
            // FLAG_UPDATE_CURRENT keeps the PendingIntent but refreshes its id extra, so the
            // broadcast always names the current reminder.
            final PendingIntent pReminderIntent = PendingIntent.getBroadcast(context, reminder.getUuid().hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //set alarm
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            //cancel previous alarm
            am.cancel(pReminderIntent);

            // The alarm uses wall-clock time and wakes the device. Below API 19 set is already
            // exact; from API 19 setExact is needed for exact timing; from API 23
            // setExactAndAllowWhileIdle also fires while the device is dozing.
            if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.KITKAT) {
                am.set(AlarmManager.RTC_WAKEUP, reminder.getAlarm(), pReminderIntent);
            } else if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, reminder.getAlarm(), pReminderIntent);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.getAlarm(), pReminderIntent);
            }

            Log.i(TAG, String.format("Next alarm set to %s", DateHelper.formatTimeOrEmpty(context, reminder.getAlarm(), null, "yyyy-MM-dd kk:mm:ss")));
        }
    }

    /**
     * Gets the notification sound
     *
     * @param context: the activity context
     * @param soundPath: the path of the sound
     * @return a sound instance
     */
    public static Ringtone getRingtone(Context context, String soundPath) {
        // Blank paths, including whitespace-only ones, give null without asking RingtoneManager.
        return StringUtils.isNotBlank(soundPath) ? RingtoneManager.getRingtone(context, getRingtoneUri(soundPath)) : null;
    }

    /**
     * @param soundPath: the path of the sound
     * @return the notification ringtone as uri
     */
    private static Uri getRingtoneUri(String soundPath) {
        // Checks only for emptiness, not blankness. A whitespace-only path is still parsed into a
        // Uri here, although getRingtone would reject it.
        return StringUtils.isNotEmpty(soundPath) ? Uri.parse(soundPath) : null;
    }

    /**
     * Gets the notification ringtone title for preference summary
     *
     * @param context: the activity context
     * @return: the ringtone title
     */
    public static String getRingtoneText(Context context, String soundPath) {
        // Shows the silent label when no path is set or no ringtone can be resolved for it.
        String text = context.getString(R.string.ringtone_silent);
        Ringtone ringtone = getRingtone(context, soundPath);
        if (ringtone != null) {
            text = ringtone.getTitle(context);
        }
        return text;
    }

    /**
     * @param context: used to query for the call state preference and telephony service
     * @return true if there is no phone or the phone is not during a call, false otherwise
     */
    private static boolean isCallStateIdle(Context context) {
        final SharedPreferences phoneCallStatus = PrefsHelper.getPhoneCallStatus(context);

        // Devices without telephony always count as idle. Otherwise the stored call state decides,
        // and it defaults to idle when it was never written.
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                || phoneCallStatus.getInt(PrefKeys.phone_call_state.name(), TelephonyManager.CALL_STATE_IDLE) == TelephonyManager.CALL_STATE_IDLE;
    }

    public static String getAction(Context context) {
        // The chosen action tells AlarmReceiverService whether a tap opens the actions dialog or
        // the task editor.
        return isActionsDialogWanted(context) ? "com.dg.soda.intent.action.SODA_NOTIFICATION_DIALOG" : "com.dg.soda.intent.action.EDIT";
    }

    /**
     * @param context: used to query for the preference
     * @return: true if actions dialog is wanted, false otherwise
     */
    private static boolean isActionsDialogWanted(Context context) {
        SharedPreferences sharedPrefs = PrefsHelper.getSettings(context);
        // Below API 16 the dialog is always used, because notification action buttons do not exist
        // before Jelly Bean.
        return SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.JELLY_BEAN || sharedPrefs.getBoolean(context.getString(R.string.key_pref_reminders_dialog), Boolean.valueOf(context.getString(R.string.pref_reminders_dialog_default)));
    }

    /**
     * Sets a new alarm time; geofence reminders get an additional date-time reminder
     *
     * @param task: the task for which to set the next alarm
     * @param reminder: the reminder for which to set the next alarm
     * @param alarmTime: the new alarm time
     */
    public static void setNewAlarmTime(Task task, Reminder reminder, long alarmTime) {
        // Changes are made in memory only. A geofence reminder is left as it is; the task gains a
        // new custom date-time reminder at alarmTime that shares the original preference object.
        // Any other reminder is moved to alarmTime and marked Snoozed and changed.
        if (reminder.getType() == ReminderTypeEnum.Geofence.value()) {
            Reminder newReminder = WeakEntityManager.newEntityInstance(Reminder.class, true);
            newReminder.setType(ReminderTypeEnum.CustomDateTime.value());  //set type to custom date time
            newReminder.setStatus(ReminderStatusEnum.Active.value());
            newReminder.setReminder(alarmTime);
            newReminder.setPreference(reminder.getPreference());

            newReminder.setAlarm(alarmTime);
            task.getReminderList().add(newReminder);
        } else {
            reminder.setState(WeakEntityEnum.EntityState.Changed);
            reminder.setStatus(ReminderStatusEnum.Snoozed.value());

            reminder.setAlarm(alarmTime);
        }
    }

    public static Notification buildForegroundNotification(Context context, String text) {
        createBackgroundActivitiesNotificationChannel(context);
        // Creates the background channel first so the builder's channel id always exists. This
        // Notification.Builder constructor requires API 26.
        Notification.Builder b = new Notification.Builder(context, "com.dg.soda.BG_ACTIVITIES");

        // Ongoing, so the notification stays visible for as long as the background work runs.
        b.setOngoing(true)
                .setContentTitle("Doing background activities")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker("Doing background activities");

        return b.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createDefaultNotificationChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Created only once: when the default channel already exists, nothing is changed,
        // including its sound. It uses the alarm audio usage, while channels from
        // createNotificationChannel use the notification usage.
        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.dg.soda.DEFAULT_CHANNEL_ID");
        if (mChannel == null) {
            String name = context.getString(R.string.channel_name_reminders);
            String soundUriStr = PrefsHelper.getSettings(context).getString(context.getString(R.string.key_pref_reminders_sound), null);
            mChannel = new NotificationChannel("com.dg.soda.DEFAULT_CHANNEL_ID", name, NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri = getRingtoneUri(soundUriStr);
            if (soundUri != null) {
                mChannel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
            }
            // Same wait-on-pause-on pattern as addVibrate.
            mChannel.setVibrationPattern(new long[]{0, 500, 400, 500});
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createBackgroundActivitiesNotificationChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.dg.soda.BG_ACTIVITIES");
        if (mChannel == null) {
            String name = context.getString(R.string.channel_name_background_services);
            String description = context.getString(R.string.channel_name_background_services_desc);
            // Minimum importance with no sound or vibration, so background work stays unobtrusive.
            mChannel = new NotificationChannel("com.dg.soda.BG_ACTIVITIES", name, NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription(description);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createErrorRemindersNotificationChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.dg.soda.ERROR_CHANNEL_ID");
        if (mChannel == null) {
            String name = context.getString(R.string.channel_name_error_reminders);
            String description = context.getString(R.string.channel_name_error_reminders_desc);
            // Low importance, silent and without vibration.
            mChannel = new NotificationChannel("com.dg.soda.ERROR_CHANNEL_ID", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setDescription(description);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createSilentRemindersNotificationChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.dg.soda.SILENT_CHANNEL_ID");
        if (mChannel == null) {
            String name = context.getString(R.string.channel_name_silent_reminders);
            String description = context.getString(R.string.channel_name_silent_reminders_desc);
            // High importance, so these notifications still show prominently, but without sound or
            // vibration.
            mChannel = new NotificationChannel("com.dg.soda.SILENT_CHANNEL_ID", name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createCloudMessagingChannel(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.dg.soda.CLOUD_MESSAGING");
        if (mChannel == null) {
            String name = context.getString(R.string.channel_name_cloud_messaging);
            // Default importance with system default sound and vibration.
            mChannel = new NotificationChannel("com.dg.soda.CLOUD_MESSAGING", name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private static String createNotificationChannel(Context context, Uri soundUri, long[] vibrationPattern, SharedPreferences transientPrefs) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "com.dg.soda.DEFAULT_CHANNEL_ID";
        }

        String name = context.getString(R.string.channel_name_reminders);
        final int requestCode = 5;
        // Each sound and vibration combination gets its own channel, because a channel's sound and
        // vibration cannot be changed once it exists. For example, no sound and no vibration give
        // the key "com.dg.soda.DEFAULT_CHANNEL_ID|1|null|false|5", and its hashCode as a string is
        // the id. Only whether a vibration pattern exists is encoded in the key, not its contents.
        String channelId = Integer.toString(buildChannelId(soundUri, vibrationPattern, requestCode).hashCode());
        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        if (soundUri != null) {
            mChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        } else {
            mChannel.setSound(null, null);
        }
        if (vibrationPattern != null) {
            mChannel.setVibrationPattern(vibrationPattern);
        } else {
            mChannel.enableVibration(false);
        }
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // An existing channel with this id is reused as is. A new one is created only after old
        // reminder channels not used by any shown notification have been deleted, so they do not
        // pile up.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            deleteObsoleteNotificationChannel(context);
            notificationManager.createNotificationChannel(mChannel);
        }
        return channelId;
    }

    private static String buildChannelId(Uri soundUri, long[] vibrationPattern, int requestCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("com.dg.soda.DEFAULT_CHANNEL_ID").append(SEPARATOR);
        // The fixed 1 and the request code are part of the key, so changing either one moves every
        // reminder to new channels.
        sb.append(1)
                .append(SEPARATOR)
                .append(soundUri)
                .append(SEPARATOR)
                .append(vibrationPattern != null ? Boolean.TRUE : Boolean.FALSE)
                .append(SEPARATOR)
                .append(requestCode);
        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void deleteObsoleteNotificationChannel(final Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        Set<String> activeChannelIds = new HashSet<>();
        // Collects the channels of notifications still on screen, so their channels are never
        // deleted.
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            activeChannelIds.add(sbn.getNotification().getChannelId());
        }
        for (NotificationChannel channel : channels) {
            // Deletes any channel named with either app channel name prefix that no shown
            // notification uses. The channel about to be created does not exist yet at this point,
            // so it is not affected.
            if ((channel.getName().toString().startsWith(context.getString(R.string.channel_name))
                    || channel.getName().toString().startsWith(context.getString(R.string.channel_name_reminders)))
                    && !activeChannelIds.contains(channel.getId())) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    public static void notifyCloudMessage(Context context, String title, String body, Intent intent) {
        // The fixed id means each new cloud message replaces the previous one instead of stacking.
        int notificationId = -1;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.dg.soda.CLOUD_MESSAGING")
                .setAutoCancel(true)   //Automatically delete the notification
                .setContentTitle(title)
                .setContentText(body)
                .setSubText("Push message")
                .setSmallIcon(R.drawable.ic_notification ) //a resource for your custom small icon
                            .setOnlyAlertOnce(true)
                .setVibrate(new long[] {0, 500, 400, 500});
        if (intent != null) {
            // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous tap intent, so the
            // newest message's intent is the one that is used.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        }

        NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build());
    }
}
