/*
 * Runs the app's background upkeep, chosen by the intent action, and schedules the alarms that
 * bring intents back to this service. Floating-check and time-zone actions move floating task
 * dates forward, purge completed tasks at most once per day, re-arm the end-of-day check, set the
 * next reminder alarm and schedule automatic backup. The backup action runs a backup, posts an
 * error notification if it throws, and always schedules the next one. The wakeup action re-arms a
 * 12-hour wakeup. The "all" action runs every branch except the backup itself. On API 26 and later
 * each run holds a foreground notification.
 */
package com.dg.android.soda.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dg.android.soda.R;
import com.dg.android.soda.backup.SqliteBackupRestoreManager;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.android.commons.SystemUtility;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.util.Calendar;

public class StartupService extends IntentService {

    private static final String TAG = StartupService.class.getSimpleName();

    /**
     * Matched in three of the four branches, so one "all" intent runs the floating check, purge,
     * reminder alarm, backup scheduling and wakeup scheduling together.
     */
    public final static String ALL_ACTIONS = "all";

    public StartupService() {
        super(TAG);
    }


    /**
     * Only logs, then defers to IntentService for its setup.
     */
    public void onCreate() {
        Log.d(TAG, "StartupService.onCreate");
        super.onCreate();
    }

    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "StartupService.onStart");
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The foreground notification is built from the action and removed in the finally block,
        // whichever branches run or throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(TAG.hashCode(), NotificationHelper.buildForegroundNotification(this, intent.getAction()));
        }

        Log.d(TAG, "StartupService.onHandleIntent");
        try {
            final String action = intent.getAction();

            if (ALL_ACTIONS.equals(action) || "com.dg.soda.intent.action.FLOATING_CHECK".equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // move floating tasks' dates forward
                TaskManager.moveFloatingDateForwards(getApplicationContext(), "com.dg.soda");
                // reschedule the floating check alarm
                scheduleFloatingCheckIntent(getApplicationContext());

                // purge completed tasks once per day
                SharedPreferences settings = PrefsHelper.getSettings(this);
                // Dates are stored as yyyyMMdd strings, which sort by string comparison in date
                // order, so compareTo tells whether today is later; the default is earlier than
                // any real date, so the first run on a device passes the check.
                String lastPurging = settings.getString(PrefKeys.lastPurgingCompletedTasks.name(), "00010101");
                String today = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
                if (today.compareTo(lastPurging) > 0) {
                    // Today is recorded before auto-purge is checked, so the check runs at most
                    // once per day even when purging is turned off.
                    settings.edit().putString(PrefKeys.lastPurgingCompletedTasks.name(), today).apply();
                    // The fallback for auto-purge is a string resource parsed as a boolean; the
                    // retention value comes from an integer preference with an integer resource as
                    // its fallback.
                    boolean autoPurge = settings.getBoolean(getString(R.string.key_pref_auto_purge), Boolean.parseBoolean(getString(R.string.pref_auto_purge_default)));
                    if (autoPurge) {
                        int retentionTime = settings.getInt(getString(R.string.key_pref_retention_policy), getResources().getInteger(R.integer.pref_retention_policy_default));
                        TaskManager.doAutomaticPurge(getApplicationContext(), "com.dg.soda", autoPurge, retentionTime);
                        Log.i(TAG, String.format("Purged completed tasks, default retention days: %s", retentionTime));
                    }
                }
            }

            // Same action test as the branch above; this branch re-arms the next reminder alarm
            // and the automatic backup after tasks have been updated.
            if (ALL_ACTIONS.equals(action) || "com.dg.soda.intent.action.FLOATING_CHECK".equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                // schedule the next reminder alarm
                NotificationHelper.setNextAlarm(getApplicationContext());

                // schedule automatic backup
                SqliteBackupRestoreManager.scheduleAutomaticBackup(this);
            }

            if ("com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP".equals(action)) {
                try {
                    // Any Throwable, including errors, is caught, so a failed backup becomes a
                    // notification instead of ending the handler.
                    SqliteBackupRestoreManager.performBackup(this);
                } catch (Throwable t) {
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.dg.soda.ERROR_CHANNEL_ID")
                            .setPriority(Notification.PRIORITY_DEFAULT)
                            .setCategory(Notification.CATEGORY_ERROR)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(getString(R.string.msg_backup_failure))
                            .setTicker(getString(R.string.msg_backup_failure))
                            .setOngoing(false)
                            .setAutoCancel(false)
                            .setContentText(t.toString())
                            .setSubText(android.util.Log.getStackTraceString(t).replace(t.toString(), ""));

                    // On API 21 and later the notification is tinted red; older versions get a red
                    // bitmap as the large icon instead.
                    if (SystemUtility.getOsVersionSdk() >= 21) {
                        notificationBuilder.setColor(Color.RED);
                    } else {
                        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_red_notification);
                        Bitmap b = bd.getBitmap();
                        notificationBuilder.setLargeIcon(b);
                    }

                    Notification notification = notificationBuilder.build();
                    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    // A fixed id of 0 means each new backup failure replaces the previous failure
                    // notice.
                    notificationManager.notify(0, notification);
                } finally {
                    // Rescheduling in finally keeps the backup cycle going whether the backup
                    // succeeded or failed.
                    SqliteBackupRestoreManager.scheduleAutomaticBackup(this);
                }
            }

            if (ALL_ACTIONS.equals(action) || "com.dg.soda.intent.action.ACTION_WAKEUP".equals(action)) {
                // schedule the next wakeup event
                scheduleRecurringWakeupEvents(getApplicationContext());
            }
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
        }
    }

    /**
     * Arms a single pending alarm for the end of today. FLAG_CANCEL_CURRENT with a fixed request
     * code replaces any earlier pending intent, so only one check is outstanding. Before KitKat it
     * repeats daily; on later versions it fires once, and the handler re-arms it when it runs.
     */
    public static void scheduleFloatingCheckIntent(Context ctx) {
        Log.d(TAG, "scheduleFloatingCheckIntent");
        final Intent intent = new Intent(ctx, StartupService.class);
        intent.setAction("com.dg.soda.intent.action.FLOATING_CHECK");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        final PendingIntent pendingIntent = PendingIntent.getService(ctx, -662183956, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Calendar nextCheck = CalendarHelper.getTodayEod();

        // Exact alarms are used from KitKat on; from Marshmallow the allow-while-idle form lets
        // the alarm fire during Doze.
        if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.KITKAT) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextCheck.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        } else if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextCheck.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextCheck.getTimeInMillis(), pendingIntent);
        }
        Log.i(TAG, String.format("Next floating task check: %s", DateFormat.format("yyyy-MM-dd kk:mm:ss", nextCheck.getTimeInMillis()).toString()));
    }

    /**
     * Same scheme as the floating check, but the first alarm is 12 hours from now and the repeat
     * interval on old versions is half a day.
     */
    public static void scheduleRecurringWakeupEvents(Context ctx) {
        Log.d(TAG, "scheduleRecurringWakeupEvents");
        final Intent intent = new Intent(ctx, StartupService.class);
        intent.setAction("com.dg.soda.intent.action.ACTION_WAKEUP");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        final PendingIntent pendingIntent = PendingIntent.getService(ctx, -417970869, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // next wakeup in half a day
        final Calendar nextWakeupEvent = CalendarHelper.getNowPlusDelta(Calendar.HOUR_OF_DAY, 12);

        if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.KITKAT) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextWakeupEvent.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
        } else if (SystemUtility.getOsVersionSdk() < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextWakeupEvent.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextWakeupEvent.getTimeInMillis(), pendingIntent);
        }
        Log.i(TAG, String.format("Next wakeup: %s", DateFormat.format("yyyy-MM-dd kk:mm:ss", nextWakeupEvent.getTimeInMillis()).toString()));
    }

    /**
     * setPackage makes the intent explicit to this app. On API 26 and later the service is started
     * as a foreground service, which matches the startForeground call at the start of
     * onHandleIntent.
     */
    public static void startService(final Context context, String action) {
        final Intent intent = new Intent(context, StartupService.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
