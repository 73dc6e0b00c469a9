/*
 * Maps geofencing failures to localized message strings. The Exception overload unwraps an
 * ApiException's status code and hands it to the int overload, which picks a string for three
 * known GeofenceStatusCodes and the unknown-error string for any other code.
 */
package com.dg.android.soda.geofancing;

import android.content.Context;
import android.content.res.Resources;

import com.dg.android.soda.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.GeofenceStatusCodes;

/**
 * Turns geofencing error codes into readable messages.
 */
public class GeofenceErrorMessages {

    /**
     * Private constructor, since only the static methods are meant to be called.
     */
    private GeofenceErrorMessages() {
    }

    /**
     * Message for an exception from the geofencing client; anything but an ApiException is an
     * unknown error.
     */
    public static String getErrorString(Context context, Exception e) {
        // A null exception or any non-ApiException falls through to the unknown message, because
        // instanceof is false for null.
        if (e instanceof ApiException) {
            return getErrorString(context, ((ApiException) e).getStatusCode());
        }
        return context.getResources().getString(R.string.unknown_geofence_error);
    }

    /**
     * Message for a GeofenceStatusCodes error code.
     */
    public static String getErrorString(Context context, int errorCode) {
        Resources resources = context.getResources();
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return resources.getString(R.string.geofence_not_available);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return resources.getString(R.string.geofence_too_many_geofences);
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return resources.getString(R.string.geofence_too_many_pending_intents);
            // Any other code, success codes included, gives the generic unknown-error message.
            default:
                return resources.getString(R.string.unknown_geofence_error);
        }
    }
}
