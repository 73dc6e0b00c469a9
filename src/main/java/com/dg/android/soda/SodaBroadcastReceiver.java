/*
 * Dispatches broadcasts by action: boot and the automatic backup action start StartupService, a
 * time zone change shifts stored tasks by the offset between the saved and the new zone and then
 * starts the service, and the alarm action shows reminder notifications.
 */
package com.dg.android.soda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dg.android.soda.service.StartupService;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.data.accessor.manager.TaskManager;
import com.dg.soda.data.accessor.util.PrefKeys;
import com.dg.soda.data.accessor.util.PrefsHelper;

import java.util.TimeZone;

public class SodaBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SodaBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        intent.getType();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            StartupService.startService(context, "all");

        } else if ("com.dg.soda.intent.action.ACTION_AUTOMATIC_BACKUP".equals(action)) {
            StartupService.startService(context, action);

        } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Log.d(TAG, "TimeZone changed");
            String referenceTimeZoneId = intent.getStringExtra("time-zone");
            // Defaulting to the new zone id makes a missing stored value count as unchanged, so no
            // tasks are shifted in that case.
            String timezoneIdStored = PrefsHelper.getTimeZone(context).getString(PrefKeys.timezone_id.name(), referenceTimeZoneId);
            TimeZone referenceTimeZone = TimeZone.getTimeZone(referenceTimeZoneId);
            TimeZone timeZoneStored = TimeZone.getTimeZone(timezoneIdStored);
            if (!timezoneIdStored.equals(referenceTimeZoneId)) {
                // update all timezone dependent tasks
                long now = System.currentTimeMillis();
                // Saved offset minus new offset at the current instant, so daylight saving time is
                // included; e.g. a saved zone at UTC+1 and a new zone at UTC give 3600000 ms.
                int offsetInMillis = timeZoneStored.getOffset(now) - referenceTimeZone.getOffset(now);
                TaskManager.updateTimeZone(context, "com.dg.soda", offsetInMillis);
                // store new timezone in prefs
                PrefsHelper.getTimeZone(context).edit()
                        .putString(PrefKeys.timezone_id.name(), referenceTimeZone.getID())
                        .commit();
            }
            // The service is started on every zone change broadcast, whether or not tasks were
            // shifted.
            StartupService.startService(context, action);

        } else if ("com.dg.soda.intent.action.ALARM".equals(action)) {
            // showing Reminder Notifications
            NotificationHelper.notifyReminder(context, intent);
        }

    }
}
