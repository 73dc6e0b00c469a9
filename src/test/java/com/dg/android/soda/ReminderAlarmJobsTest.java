/*
 * Robolectric tests for reminder alarms. A task with one reminder is saved through TaskManager,
 * and its alarm is either fired through the shadow AlarmManager or sent as the alarm broadcast.
 * The main looper is then idled so the app's receiver runs before the posted notifications and the
 * stored reminder are checked. The static saveTaskWithReminder is public so other tests can build
 * such a task.
 */
package com.dg.android.soda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.provider.ProviderContract;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderStatusEnum;
import com.dg.soda.model.enums.ReminderTypeEnum;
import com.dg.soda.model.enums.WeakEntityEnum.EntityState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.UUID;

/**
 * The reminder alarm reaches SodaBroadcastReceiver, which posts the reminder's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmJobsTest {
    public static final String AUTHORITY = "com.dg.soda";

    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void alarmPostsTheReminderWithItsActionsAndNaggingRearmsIt() {
        // Both settings are committed before the task is saved and the alarm fires, so they are in
        // place when the notification is built; the nagging one is what the last three assertions
        // rely on.
        PrefsHelper.getSettings(app).edit()
                .putBoolean("reminders_ongoing", true)
                .putBoolean("reminders_nagging_enabled", true)
                .commit();
        // Due 5 minutes from now with a reminder 1 minute before it, repeating daily.
        Task task = saveTaskWithReminder(app, "Call the dentist", 5 * 60000L, 1, "FREQ=DAILY");
        Reminder reminder = task.getReminderList().get(0);

        // saving the task set the system alarm for its reminder
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // peekNextScheduledAlarm leaves the alarm in the shadow's list, and the stored alarm time
        // must equal the one the save scheduled.
        assertEquals(reminder.getAlarm(), alarm.triggerAtTime);
        // Taken before the alarm fires, so it is a lower bound for the time the nagging alarm is
        // counted from.
        long fired = System.currentTimeMillis();
        shadowOf(alarmManager).fireAlarm(alarm);
        // Idling delivers the alarm's broadcast, so the receiver has run before the notification
        // is looked up by the hash code of the reminder's UUID.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());
        assertNotNull(notification);
        assertEquals("Call the dentist", notification.extras.getString(Notification.EXTRA_TITLE));
        // the text ends with the reminder's offset, worded by the minutes plural
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(", 1 minute"));
        // the reminder's own channel replaces only obsolete reminder channels, not the app's others
        assertNotNull(notificationManager.getNotificationChannel("com.dg.soda.SILENT_CHANNEL_ID"));
        assertEquals(4, notification.actions.length);
        assertEquals(app.getString(R.string.dismiss), notification.actions[0].title);
        assertEquals(app.getString(R.string.snooze), notification.actions[1].title);
        assertEquals(app.getString(R.string.action_skip), notification.actions[2].title);
        assertEquals(app.getString(R.string.action_done), notification.actions[3].title);

        // nagging: the reminder comes again after the nagging interval (5 minutes), and that alarm is set
        Reminder nagging = ReminderManager.findById(app, AUTHORITY, reminder.getId());
        // The reminder is read back from the database; nagging leaves it Snoozed rather than
        // Fired.
        assertEquals(ReminderStatusEnum.Snoozed.value(), nagging.getStatus());
        // Allows one minute below the 5-minute interval: fired at T ms, the alarm must be at least
        // T + 240000.
        assertTrue(nagging.getAlarm() >= fired + 5 * 60000L - 60000L);
        assertEquals(nagging.getAlarm(), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmOfACompletedTaskMarksTheReminderFiredAndShowsNothing() {
        // A second task serves as a control: after the update below its completed value is still
        // 0, so only the target row changed.
        Task other = saveTaskWithReminder(app, "Book the flight", 10 * 60000L, 1, null);
        Task task = saveTaskWithReminder(app, "Renew the passport", 5 * 60000L, 1, null);
        Reminder reminder = task.getReminderList().get(0);
        // the task was completed elsewhere (e.g. restored), its reminder still active
        ContentValues completed = new ContentValues();
        completed.put("completed", System.currentTimeMillis());
        // Updating the row through the content resolver marks the task completed without
        // TaskManager, so the reminder stays active as the broadcast below needs.
        app.getContentResolver().update(ProviderContract.Task.buildEntityUri(Long.toString(task.getId()), AUTHORITY), completed, null, null);
        assertEquals(0, TaskManager.findById(app, AUTHORITY, other.getId(), false, false).getCompleted());

        // Sends the alarm broadcast directly, addressed to the app's package and carrying the
        // reminder's id under _id.
        Intent alarm = new Intent("com.dg.soda.intent.action.ALARM");
        alarm.setPackage(app.getPackageName());
        alarm.putExtra("_id", reminder.getId());
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // No notification is posted for the completed task, yet the reminder is stored as Fired.
        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals(ReminderStatusEnum.Fired.value(), ReminderManager.findById(app, AUTHORITY, reminder.getId()).getStatus());
    }

    /**
     * Saves a task due in dueIn milliseconds (time set) with a reminder minutesBefore its due time, as
     * the task screen saves it; returns it as read back.
     */
    public static Task saveTaskWithReminder(Context context, String title, long dueIn, int minutesBefore, String repeatPattern) {
        Task task = new Task();
        task.setTitle(title);
        task.setDueDate(System.currentTimeMillis() + dueIn);
        task.setDueTimeSet(true);
        task.setRepeatPattern(repeatPattern);
        // The reminder is marked New with a fresh UUID and the predefined type; its value is the
        // minutes before the due time.
        Reminder reminder = new Reminder();
        reminder.setState(EntityState.New);
        reminder.setUuid(UUID.randomUUID().toString());
        reminder.setType(ReminderTypeEnum.Predefined.value());
        reminder.setReminder(minutesBefore);
        task.getReminderList().add(reminder);
        TaskManager.setRemindersAlarmTime(task);
        TaskManager.save(context, AUTHORITY, task, new Task(), false, false, null);
        // Read back by the id the save set on the task; the tests take their reminder from the
        // returned task's list.
        return TaskManager.findById(context, AUTHORITY, task.getId(), true, false);
    }
}
