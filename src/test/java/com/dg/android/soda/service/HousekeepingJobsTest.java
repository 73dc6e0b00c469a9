/*
 * Robolectric tests that drive StartupService the way the system would and then check the stored
 * tasks, reminders and scheduled alarms. Each scenario sends a broadcast and idles the main looper
 * so the receiver can queue a service start. runStartupService then takes that start from the
 * shadow application and runs onHandleIntent on the test thread. Alarms are told apart by the
 * action of the intent inside their PendingIntent (alarmsByAction). The ringing-call test instead
 * fires a reminder alarm and reads the sound from the notification's channel.
 */
package com.dg.android.soda.service;

import static com.dg.android.soda.ReminderAlarmJobsTest.AUTHORITY;
import static com.dg.android.soda.ReminderAlarmJobsTest.saveTaskWithReminder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.provider.FreshDatabase;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.entity.task.Task;
import com.dg.soda.model.enums.DateModifier;
import com.dg.soda.model.enums.RetentionPolicyEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Boot and time-zone broadcasts reach StartupService through SodaBroadcastReceiver; the phone
 * state keeps reminders silent while a call rings.
 */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingJobsTest {
    /**
     * Milliseconds in one day; the tests add or subtract it from the start of today and from now.
     */
    private static final long DAY = 24 * 3600000L;

    /**
     * A JUnit rule, so it wraps every test method here.
     */
    @Rule
    public final FreshDatabase freshDatabase = new FreshDatabase();

    /**
     * The shadowed AlarmManager is what the assertions read the scheduled alarms from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void bootMovesFloatingDatesPurgesOnceADayAndSchedulesItself() {
        // 09:00 yesterday: start of today, minus one day, plus 9 × 3,600,000 ms.
        long nineYesterday = CalendarHelper.getTodayBod().getTimeInMillis() - DAY + 9 * 3600000L;
        // Completion time 0, whereas the task below carries a completion time two days back; only
        // that one is expected to be purged.
        Task floating = newTask("Stretch", 0);
        floating.setDueDate(nineYesterday);
        floating.setDueTimeSet(true);
        floating.setDueDateMod(DateModifier.Floating.value());
        save(floating);
        // Completed two days ago, so the boot purge is expected to delete it.
        Task old = save(newTask("Old errand", System.currentTimeMillis() - 2 * DAY));

        // The broadcast reaches the receiver only once the main looper idles; the receiver is
        // expected to queue a StartupService start with the action "all".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartupService("all");

        // The floating date rolls forward exactly one day, to 09:00 today.
        assertEquals(nineYesterday + DAY, TaskManager.findById(app, AUTHORITY, floating.getId(), false, false).getDueDate());
        assertNull(TaskManager.findById(app, AUTHORITY, old.getId(), false, false));
        Map<String, ScheduledAlarm> alarms = alarmsByAction();
        // The floating check is due at the end of today.
        assertEquals(CalendarHelper.getTodayEod().getTimeInMillis(), alarms.get("com.dg.soda.intent.action.FLOATING_CHECK").triggerAtTime);
        // The wakeup is about twelve hours (DAY / 2) from now; the one-minute delta absorbs the
        // time that passed since the service scheduled it.
        assertEquals(System.currentTimeMillis() + DAY / 2, alarms.get("com.dg.soda.intent.action.ACTION_WAKEUP").triggerAtTime, 60000);

        // the floating check later that day moves dates again but purges no more
        Task later = save(newTask("Another old errand", System.currentTimeMillis() - 2 * DAY));
        // Firing the alarm sends its PendingIntent, which queues the FLOATING_CHECK start that the
        // next line runs.
        shadowOf(alarmManager).fireAlarm(alarms.get("com.dg.soda.intent.action.FLOATING_CHECK"));
        runStartupService("com.dg.soda.intent.action.FLOATING_CHECK");
        // This task was completed two days ago too, yet it survives, because the purge already ran
        // at boot.
        assertNotNull(TaskManager.findById(app, AUTHORITY, later.getId(), false, false));
    }

    @Test
    public void aStartThatComesWhileAnotherIsHandledIsHandledToo() {
        // Created but not started, so the worker looper exists with nothing queued on it yet.
        StartupService service = Robolectric.buildService(StartupService.class).create().get();
        // Reads the service's private worker Looper by reflection, so the test can hold back its
        // messages.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // While the looper is paused, both starts queue up and the second arrives before the first
        // is handled.
        shadowOf(worker).pause();
        service.onStart(new Intent(app, StartupService.class).setAction("com.dg.soda.intent.action.FLOATING_CHECK"), 1);
        service.onStart(new Intent(app, StartupService.class).setAction("com.dg.soda.intent.action.ACTION_WAKEUP"), 2);
        shadowOf(worker).idle();

        // Each action leaves its own alarm, which shows that each start was handled and the second
        // was not dropped.
        assertNotNull(alarmsByAction().get("com.dg.soda.intent.action.FLOATING_CHECK"));
        assertNotNull(alarmsByAction().get("com.dg.soda.intent.action.ACTION_WAKEUP"));
    }

    @Test
    public void timeZoneChangeShiftsTimedDatesAndRemindersOnlyWhenTheZoneDiffers() {
        // The stored zone is set to Tokyo first, so the first change below is to the same zone.
        PrefsHelper.getTimeZone(app).edit().putString("timezone_id", "Asia/Tokyo").commit();
        Task task = saveTaskWithReminder(app, "Team call", DAY, 15, null);
        // The alarm time before any zone change; the expected shifts are measured from it.
        long alarm = task.getReminderList().get(0).getAlarm();

        changeTimeZone("Asia/Tokyo");
        // Same zone as the stored one: the due date stays as it was.
        assertEquals(task.getDueDate(), TaskManager.findById(app, AUTHORITY, task.getId(), false, false).getDueDate());

        // Tokyo (+9:00) to Kolkata (+5:30): the wall-clock times stay, 3.5 hours later
        changeTimeZone("Asia/Kolkata");
        // Tokyo is +9:00 and Kolkata +5:30, so the shift is 3 × 3,600,000 + 1,800,000 = 12,600,000
        // ms.
        long shift = 3 * 3600000L + 1800000L;
        assertEquals(task.getDueDate() + shift, TaskManager.findById(app, AUTHORITY, task.getId(), false, false).getDueDate());
        assertEquals(alarm + shift, ReminderManager.findById(app, AUTHORITY, task.getReminderList().get(0).getId()).getAlarm());
        // Once the change is handled, the stored zone id follows it.
        assertEquals("Asia/Kolkata", PrefsHelper.getTimeZone(app).getString("timezone_id", null));

        // Berlin to Sydney: summer time counts only where it is in force now
        changeTimeZone("Europe/Berlin");
        long due = TaskManager.findById(app, AUTHORITY, task.getId(), false, false).getDueDate();
        changeTimeZone("Australia/Sydney");
        long now = System.currentTimeMillis();
        // The shift is Berlin's offset minus Sydney's offset at this instant, so daylight saving
        // time counts only where it applies now. For example, in January the offsets are +1h and
        // +11h, giving −36,000,000 ms.
        shift = TimeZone.getTimeZone("Europe/Berlin").getOffset(now) - TimeZone.getTimeZone("Australia/Sydney").getOffset(now);
        assertEquals(due + shift, TaskManager.findById(app, AUTHORITY, task.getId(), false, false).getDueDate());
    }

    @Test
    public void reminderStaysSilentWhileACallRings() {
        // A sound URI is stored so that, with the phone idle, the channel has a non-null sound to
        // compare against.
        PrefsHelper.getSettings(app).edit().putString("reminders_sound", "content://settings/system/notification_sound").commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // While the phone rings, the reminder's channel carries no sound.
        assertNull(fireAndGetSound(saveTaskWithReminder(app, "Feed the cat", 5 * 60000L, 1, null)));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNotNull(fireAndGetSound(saveTaskWithReminder(app, "Feed the dog", 5 * 60000L, 1, null)));
    }

    /**
     * Picks the scheduled alarm whose trigger time equals the task's first reminder alarm, with
     * the last match winning. If none matches, next stays null. It then fires that alarm and
     * returns the sound of the channel used by the resulting notification.
     */
    private Object fireAndGetSound(Task task) {
        ScheduledAlarm next = null;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.triggerAtTime == task.getReminderList().get(0).getAlarm()) {
                next = alarm;
            }
        }
        shadowOf(alarmManager).fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the reminder's uuid.
        Notification notification = shadowOf(notificationManager).getNotification(task.getReminderList().get(0).getUuid().hashCode());
        // The sound is read from the channel rather than from the notification itself.
        return notificationManager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    private void phoneState(String state) {
        // Idling afterwards lets the receiver record the state before the next reminder fires.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void changeTimeZone(String zone) {
        // The new zone id travels in the "time-zone" extra. The receiver is expected to queue a
        // StartupService start carrying ACTION_TIMEZONE_CHANGED, which runStartupService then
        // handles.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        shadowOf(Looper.getMainLooper()).idle();
        runStartupService(Intent.ACTION_TIMEZONE_CHANGED);
    }

    /** Runs the next start of StartupService, which must carry the given action. */
    private void runStartupService(String action) {
        // Starts with other actions are taken off the queue and discarded. If the queue runs out
        // first, the assertion fails with the expected action as its message.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(action, intent);
        } while (!action.equals(intent.getAction()));
        // The matching intent must also be addressed to StartupService, not just carry the action.
        assertEquals(StartupService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly, so the work runs on the test thread without going
        // through the service's worker looper.
        StartupService service = Robolectric.buildService(StartupService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Anything the service posted to the main looper runs before the test checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keyed by the action of each alarm's PendingIntent; a later alarm with the same action
     * replaces an earlier one in the map.
     */
    private Map<String, ScheduledAlarm> alarmsByAction() {
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The saved intent is the one wrapped when the PendingIntent was created.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return alarms;
    }

    /**
     * The completion time decides whether a purge applies. The AppDefaults retention policy leaves
     * the purge rule to the app's defaults.
     */
    private Task newTask(String title, long completed) {
        Task task = new Task();
        task.setTitle(title);
        task.setCompleted(completed);
        task.setRetentionPolicy(RetentionPolicyEnum.AppDefaults.value());
        return task;
    }

    private Task save(Task task) {
        // The same instance is returned, and the tests read its id after saving.
        TaskManager.save(app, AUTHORITY, task, new Task(), false, false, null);
        return task;
    }
}
