/*
 * Turns a geofencing broadcast into reminder notifications. It reads the event from the intent and
 * stops on a null event, on an error (logged through GeofenceErrorMessages), or on a transition
 * other than enter, exit or dwell. It then looks up each triggering geofence's request id as a
 * reminder uuid. For each reminder found it builds an ACTION_ALARM intent with the reminder id and
 * the transition code and passes it to NotificationHelper.notifyReminder; geofences without a
 * reminder are logged and skipped.
 */
package com.dg.android.soda.geofancing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dg.android.soda.R;
import com.dg.android.soda.ui.helper.NotificationHelper;
import com.dg.soda.android.commons.SodaIntents;
import com.dg.soda.data.accessor.manager.ReminderManager;
import com.dg.soda.datastore.TableColumn.WeakEntityColumns;
import com.dg.soda.entity.task.Reminder;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions registered by GeofencingHelper. The request id of each
 * triggering geofence is the UUID of a location reminder; that reminder is notified together with
 * the transition (KEY_MOVEMENT).
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // fromIntent can return null for an intent that carries no geofencing data; nothing is
        // done then.
        if (geofencingEvent == null) {
            return;
        }
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(context, geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Only these three transition codes go on; any other code is logged with its value and the
        // whole broadcast is ignored.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER
                && geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
                && geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            Log.e(TAG, context.getString(R.string.geofence_transition_invalid_type) + ": " + geofenceTransition);
            return;
        }

        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // The request id is used as a reminder uuid, so a geofence with no stored reminder of
            // that uuid gets null here.
            Reminder reminder = ReminderManager.findByUuid(context, "com.dg.soda", geofence.getRequestId());
            if (reminder == null) {
                Log.i(TAG, String.format("No reminder for geofence %s", geofence.getRequestId()));
                continue;
            }
            Log.i(TAG, String.format("%s: %s", getTransitionString(context, geofenceTransition), geofence.getRequestId()));

            Intent alarmIntent = new Intent(SodaIntents.ACTION_ALARM);
            alarmIntent.putExtra(WeakEntityColumns._id.name(), reminder.getId());
            // Each reminder gets its own intent and notify call, and every geofence of one event
            // carries the same transition code.
            alarmIntent.putExtra(SodaIntents.KEY_MOVEMENT, geofenceTransition);
            NotificationHelper.notifyReminder(context, alarmIntent);
        }
    }

    /**
     * Log label for a transition; dwell has no string of its own and falls to the unknown text.
     */
    private static String getTransitionString(Context context, int geofenceTransition) {
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return context.getString(R.string.geofence_transition_entered);
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return context.getString(R.string.geofence_transition_exited);
            default:
                return context.getString(R.string.unknown_geofence_transition);
        }
    }
}
