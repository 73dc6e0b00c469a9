/*
 * Prepares shared state and background work each time the app process starts. onCreate creates
 * notification channels on Android O and later, resets task positions when the stored reset time
 * is old enough, initializes task preferences and the first day of the week, starts geofence
 * monitoring, records the time zone if none is stored, registers a task content observer and
 * subscribes this object to the event bus. The bus handlers then route reminder dismissal,
 * next-alarm and geofence events to the helpers, and StartupService is launched from a separate
 * thread after a delay. setDefaultSettings fills the settings file from the device locale only
 * while that file is empty.
 */
package com.dg.android.soda;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.dg.android.soda.provider.SodaProvider;
import com.dg.android.soda.service.StartupService;
import com.dg.android.soda.ui.helper.GeofencingHelper;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.android.soda.util.DateHelper;
import com.dg.soda.commons.util.CalendarUtil;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.CalendarHelper;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;
import com.dg.soda.event.BusProvider;
import com.dg.soda.event.DismissReminders;
import com.dg.soda.event.NotifyReminders;
import com.dg.soda.event.SetupGeofenceMonitoring;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SodaApplication extends MultiDexApplication {
    static final String TAG = "SodaApplication";
    public static long parentId = 0l;

    private int mGeofenceRequest;
    private PendingIntent mGeofencePendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
        // setup notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        SharedPreferences prefsAdmin = PrefsHelper.getAdmin(this);
        final long lastResetPositions = prefsAdmin.getLong(PrefKeys.admin_last_position_reset.name(), 0);
        // The last reset time is shifted by 3 through applyDaysOffset and compared with now; on
        // first launch the stored default 0 puts that point far in the past, so the reset runs and
        // the current time is saved for the next check.
        Calendar needResetPositionAfter = CalendarHelper.applyDaysOffset(lastResetPositions, 3);
        if (needResetPositionAfter.getTimeInMillis() < System.currentTimeMillis()) {
            TaskManager.adminResetPositions(this, "com.dg.soda");
            prefsAdmin.edit().putLong(PrefKeys.admin_last_position_reset.name(), System.currentTimeMillis()).apply();
            Log.d(TAG, "adminResetPositions performed");
        }

        PrefsHelper.initTaskPrefs(this);

        CalendarUtil.firstDayOfWeek = DateHelper.getFirstDayOfWeekAsCalendar(this);

        GeofencingHelper.startGeofenceMonitoring(this, 0L);

        // The zone is stored only when absent, so a value already saved, including one written by
        // SodaBroadcastReceiver after a zone change, is kept across restarts.
        SharedPreferences prefsTimeZone = PrefsHelper.getTimeZone(this);
        String timezoneIdStored = prefsTimeZone.getString(PrefKeys.timezone_id.name(), null);
        if (timezoneIdStored == null) {
            PrefsHelper.getTimeZone(this).edit()
                    .putString(PrefKeys.timezone_id.name(), TimeZone.getDefault().getID())
                    .apply();
        }

        // react to updates in DB
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Log.d(TAG, "ContentObserver.onChange");
            }
        };

        // The observer only logs; passing true also reports changes to URIs below the task URI.
        getContentResolver().registerContentObserver(SodaProvider.getTaskUri(), true, observer);

        // Registration lets the three @Subscribe busEvent methods receive events; nothing here
        // unregisters, so they stay subscribed for the life of the process.
        BusProvider.getInstance().register(this);

        // start shortly delayed so app start is not blocked
        startServiceWithDelay();
    }

    /**
     * A plain thread keeps the 6000 ms sleep off the main thread; an interrupt only cuts the wait
     * short, and the service is still started.
     */
    private void startServiceWithDelay() {
        Thread cron = new Thread() {
            public void run() {
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                }

                StartupService.startService(SodaApplication.this, "all");
            }
        };

        cron.start();
    }

    /**
     * Returns at once if the settings file holds any entry, so the locale-derived defaults are
     * written only into an empty file and never replace existing values.
     */
    public static void setDefaultSettings(Context context) {
        SharedPreferences prefs = PrefsHelper.getSettings(context);
        if (prefs.getAll().size() > 0) {
            return;
        }

        Log.d(TAG, "executing setDefaultSettings");

        SharedPreferences.Editor editor = prefs.edit();

        // set start of week
        editor.putString(context.getString(R.string.key_pref_first_day_of_week), Integer.toString(Calendar.getInstance().getFirstDayOfWeek()));

        // set 24 ▸ AM/PM
        editor.putBoolean(context.getString(R.string.key_pref_time_24h), DateFormat.is24HourFormat(context));

        // full date pattern of the default locale
        String pDateFormatNumeric = ((SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL)).toPattern();

        // normalize year representation ▸ yyyy
        editor.putString(context.getString(R.string.key_pref_date_format_task_detail), normalizeYear(pDateFormatNumeric));
        editor.putString(context.getString(R.string.key_pref_date_format_task_list_tab), normalizeYear(pDateFormatNumeric));

        // derive field order and divider from the locale's short date pattern
        String pDateFormatMediumPattern = ((SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault())).toPattern();
        // Upper-casing lets the year, month and day letters be found regardless of case, e.g.
        // M/d/yy becomes M/D/YY.
        pDateFormatMediumPattern = pDateFormatMediumPattern.toUpperCase(Locale.US);

        // Removing the field letters leaves only the separators; M/D/YY yields //, and its first
        // character becomes the divider in the patterns below.
        String pDividerSign = pDateFormatMediumPattern.replace("Y", "").replace("M", "").replace("D", "");

        // With M before D, as in M/D/YY, the list item format becomes E, MM/dd; with DD.MM.YY it
        // becomes E, dd.MM.
        if (pDateFormatMediumPattern.indexOf("M") < pDateFormatMediumPattern.indexOf("D")) {
            editor.putString(context.getString(R.string.key_pref_date_format_task_list_item), "E, MM/dd".replace("/", pDividerSign.subSequence(0, 1)));
        } else {
            editor.putString(context.getString(R.string.key_pref_date_format_task_list_item), "E, dd/MM".replace("/", pDividerSign.subSequence(0, 1)));
        }

        // numeric pattern used for the filter and the short date format
        String pDateFormatShortPattern;
        // A year-first pattern such as Y-MM-DD selects yyyy-MM-dd whatever the divider; otherwise
        // month and day order picks MM/dd/yyyy or dd/MM/yyyy with the locale divider, e.g.
        // dd.MM.yyyy.
        if (pDateFormatMediumPattern.indexOf("Y") < pDateFormatMediumPattern.indexOf("D") && pDateFormatMediumPattern.indexOf("Y") < pDateFormatMediumPattern.indexOf("M")) {
            pDateFormatShortPattern = "yyyy-MM-dd";
        } else if (pDateFormatMediumPattern.indexOf("M") < pDateFormatMediumPattern.indexOf("D")) {
            pDateFormatShortPattern = "MM/dd/yyyy".replace("/", pDividerSign.subSequence(0, 1));
        } else {
            pDateFormatShortPattern = "dd/MM/yyyy".replace("/", pDividerSign.subSequence(0, 1));
        }

        editor.putString(context.getString(R.string.key_pref_date_format_task_filter), pDateFormatShortPattern);
        editor.putString(context.getString(R.string.key_pref_short_date_format), pDateFormatShortPattern);

        editor.apply();
    }

    /**
     * Widens the first run of y letters one at a time until the pattern contains yyyy, so y
     * becomes yy, then yyy, then yyyy; a pattern without y is returned unchanged.
     */
    private static String normalizeYear(String pDateFormatPattern) {
        Log.d(TAG, "normalizeYear");
        if (pDateFormatPattern.contains("y")) {
            while (!pDateFormatPattern.contains("yyyy")) {
                pDateFormatPattern = pDateFormatPattern.replaceFirst("y", "yy");
            }
        }
        return pDateFormatPattern;
    }

    // dismiss reminder
    @Subscribe
    public void busEvent(DismissReminders event) {
        Log.d(TAG, "busEvent DismissReminders");
        NotificationHelper.dismissNotifications(this, event.notificationsToDismiss, event.cancelAlarm);
    }

    // dismiss reminder and schedule the next alarm
    @Subscribe
    public void busEvent(NotifyReminders event) {
        Log.d(TAG, "busEvent NotifyReminders");
        NotificationHelper.dismissNotifications(this, event.notificationsToDismiss, event.cancelAlarm);
        NotificationHelper.setNextAlarm(this);
    }

    /**
     * Passes the event's timestamp to geofence setup, where onCreate passes 0L.
     */
    @Subscribe
    public void busEvent(SetupGeofenceMonitoring event) {
        Log.d(TAG, "busEvent SetupGeofenceMonitoring");
        GeofencingHelper.startGeofenceMonitoring(this, event.getTimestamp());
    }

    /**
     * The inner SDK check repeats the caller's guard, so the channel calls stay limited to Android
     * O and later wherever this method is called from.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createDefaultNotificationChannel(this);
            NotificationHelper.createErrorRemindersNotificationChannel(this);
            NotificationHelper.createBackgroundActivitiesNotificationChannel(this);
            NotificationHelper.createSilentRemindersNotificationChannel(this);
            NotificationHelper.createCloudMessagingChannel(this);
        }
    }

}
