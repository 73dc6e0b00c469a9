/*
 * Robolectric tests of what each action on a reminder notification does. Each test fires the
 * reminder's alarm and finds the notification by the hashCode of the reminder's uuid. It sends one
 * of the notification's PendingIntents and runs the resulting AlarmReceiverService start on the
 * test thread. Where the service hands over to AlarmReceiverActivity, the activity is built from
 * the next started activity intent and the test clicks buttons in its dialog fragment, found by
 * tag. Results are read back through TaskManager and ReminderManager and from the shadow
 * notification and alarm managers.
 */
package com.dg.android.soda.service;

import static com.dg.android.soda.ReminderAlarmJobsTest.AUTHORITY;
import static com.dg.android.soda.ReminderAlarmJobsTest.saveTaskWithReminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.AlarmReceiverActivity;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Reminder;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.ReminderStatusEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reminder notification's actions, through AlarmReceiverService and AlarmReceiverActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderActionJobsTest {

    /**
     * A JUnit rule around each test, so peekNextScheduledAlarm in fire() only sees reminders saved
     * by the current test.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void doneButtonCompletesTheTaskAndRemovesTheNotification() throws Exception {
        Reminder reminder = fire(saveTaskWithReminder(app, "Buy stamps", 5 * 60000L, 1, null));
        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());

        // The last action button is expected to complete the task; index 0 is snooze, as the next
        // test checks.
        runService(tap(notification.actions[notification.actions.length - 1].actionIntent));

        // A completion time above zero means the task is marked completed.
        assertTrue(TaskManager.findById(app, AUTHORITY, reminder.getTaskId(), false, false).getCompleted() > 0);
        // No notification remains after completion.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void snoozeAsksForTheDelayAndSetsTheReminderAgain() throws Exception {
        Reminder reminder = fire(saveTaskWithReminder(app, "Take the pills", 5 * 60000L, 1, null));
        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());
        // The first action's label must be the snooze string.
        assertEquals(app.getString(R.string.snooze), notification.actions[0].title);

        // the service hands the snooze to the activity, which asks for the delay (10 minutes by default)
        runService(tap(notification.actions[0].actionIntent));
        // The service is expected to start AlarmReceiverActivity, which shows the delay dialog.
        Activity activity = startActivity();
        // Taken before the click, so the snoozed alarm can be checked against it.
        long snoozed = System.currentTimeMillis();
        click(activity, "AlarmReceiverActivity-ReminderDialogFragment", R.id.done);

        Reminder again = ReminderManager.findById(app, AUTHORITY, reminder.getId());
        assertEquals(ReminderStatusEnum.Snoozed.value(), again.getStatus());
        // Nine minutes is a lower bound just below the 10-minute default.
        assertTrue(again.getAlarm() >= snoozed + 9 * 60000L);
        // The snoozed reminder is the next alarm the system will deliver.
        assertEquals(again.getAlarm(), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        // The notification is gone and the activity is closing once snoozed.
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void zeroMinuteSnoozeChangesNothing() throws Exception {
        Reminder reminder = fire(saveTaskWithReminder(app, "Take the pills", 5 * 60000L, 1, null));
        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());
        runService(tap(notification.actions[0].actionIntent));
        Activity activity = startActivity();
        // The stored alarm before the dialog is used; the change must leave it equal.
        Reminder before = ReminderManager.findById(app, AUTHORITY, reminder.getId());

        // With this shortcut chosen, the delay is zero minutes.
        click(activity, "AlarmReceiverActivity-ReminderDialogFragment", R.id.shortcut_4);
        click(activity, "AlarmReceiverActivity-ReminderDialogFragment", R.id.done);

        // A zero delay keeps the old alarm time.
        assertEquals(before.getAlarm(), ReminderManager.findById(app, AUTHORITY, reminder.getId()).getAlarm());
        // A zero delay also leaves the notification in place.
        assertEquals(1, shadowOf(notificationManager).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionsDialogSkipsToTheNextOccurrence() throws Exception {
        // With this preference on, the notification has no action buttons; its content intent
        // opens an actions dialog instead.
        PrefsHelper.getSettings(app).edit().putBoolean("reminders_dialog", true).commit();
        // "FREQ=DAILY" makes the task recur daily, so a skip moves it to the next day.
        Task task = saveTaskWithReminder(app, "Water the plants", 5 * 60000L, 1, "FREQ=DAILY");
        Reminder reminder = fire(task);
        Notification notification = shadowOf(notificationManager).getNotification(reminder.getUuid().hashCode());
        // actions is null when no action was added, so null and empty both count as zero.
        assertEquals(0, notification.actions == null ? 0 : notification.actions.length);

        // tapping the notification opens the actions dialog; its Skip button goes back to the service
        runService(tap(notification.contentIntent));
        // Skip in the dialog sends a new start to AlarmReceiverService rather than acting in the
        // activity.
        Activity activity = startActivity();
        click(activity, "AlarmReceiverActivity-AlarmDialogFragment", R.id.skip);
        Intent skip = nextStartedService();
        assertEquals("com.dg.soda.intent.action.SKIP", skip.getAction());
        runService(skip);

        Task skipped = TaskManager.findById(app, AUTHORITY, task.getId(), true, false);
        // Integer division drops the seconds and milliseconds before a day is added. For example,
        // a due time of 10:05:30.250 becomes 10:05:00.000 the next day.
        assertEquals(task.getDueDate() / 60000 * 60000 + 24 * 3600000L, skipped.getDueDate());
        // The task is still open and its reminder is active again for the next occurrence.
        assertEquals(0, skipped.getCompleted());
        assertEquals(ReminderStatusEnum.Active.value(), skipped.getReminderList().get(0).getStatus());
    }

    @Test
    public void activityWithoutActionOrReminderIdFinishes() {
        // No "_id" extra.
        Intent noId = new Intent(app, AlarmReceiverActivity.class).setAction("com.dg.soda.intent.action.SNOOZE");
        assertTrue(Robolectric.buildActivity(AlarmReceiverActivity.class, noId).setup().get().isFinishing());
        // An "_id" but no action; in both cases the activity finishes right away.
        Intent noAction = new Intent(app, AlarmReceiverActivity.class).putExtra("_id", 1L);
        assertTrue(Robolectric.buildActivity(AlarmReceiverActivity.class, noAction).setup().get().isFinishing());
    }

    /** Fires the task's reminder alarm as the system does; returns the reminder. */
    private Reminder fire(Task task) {
        // Fires the earliest scheduled alarm, which is taken to be this task's reminder. Idling
        // lets the alarm receiver post the notification.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder object saved with the task is returned; its uuid gives the notification id.
        return task.getReminderList().get(0);
    }

    /** Sends a notification's pending intent as the notification shade does; returns the started service intent. */
    private Intent tap(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        // send() only queues the delivery; the idle that follows runs it so the service start is
        // recorded.
        pendingIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return nextStartedService();
    }

    /** The next start of AlarmReceiverService (the app's start also starts StartupService). */
    private Intent nextStartedService() {
        // Starts of other services are taken off the queue and discarded. If the queue runs out,
        // assertNotNull fails.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!AlarmReceiverService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly, so the work runs on the test thread.
        AlarmReceiverService service = Robolectric.buildService(AlarmReceiverService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Work the service posted to the main looper, such as starting the activity, runs before
        // the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity startActivity() {
        // Fails if the service started something other than AlarmReceiverActivity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmReceiverActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AlarmReceiverActivity.class, intent).setup().get();
        // Idling lets the dialog fragment get added before click() looks it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void click(Activity activity, String dialogTag, int viewId) {
        // The assertion message is the tag, so a missing dialog names itself.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(dialogTag);
        assertNotNull(dialogTag, dialog);
        // The click goes to a view inside the fragment's Dialog, not the activity's layout; idling
        // afterwards runs what the click posted.
        dialog.getDialog().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
