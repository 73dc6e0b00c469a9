// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: the geofence
// transition carried by the Intent the location service sends to a registered PendingIntent. This
// stand-in has no location service; the Intent carries the transition, the triggering request ids and
// an error code in the extras named below.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    private static final String EXTRA_TRANSITION = "local.location.extra.TRANSITION";
    private static final String EXTRA_REQUEST_IDS = "local.location.extra.REQUEST_IDS";
    private static final String EXTRA_ERROR_CODE = "local.location.extra.ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = null;
        ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<>(requestIds.size());
            for (String requestId : requestIds) {
                Geofence geofence = GeofencingClient.find(requestId);
                if (geofence == null) {
                    // no longer registered: only the request id is known
                    geofence = new Geofence.Builder().setRequestId(requestId)
                            .setCircularRegion(0, 0, 1).setTransitionTypes(Math.max(transition, 1)).build();
                }
                geofences.add(geofence);
            }
        }
        return new GeofencingEvent(errorCode, transition, geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
