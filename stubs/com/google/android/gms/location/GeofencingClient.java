// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient. There is no
// location provider behind it: it keeps, for the life of the process, the geofences registered per
// PendingIntent (as the location service would) and reports success.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeofencingClient {

    /** The service's limit of geofences per app. */
    private static final int MAX_GEOFENCES = 100;
    /** The service's limit of PendingIntents per app. */
    private static final int MAX_PENDING_INTENTS = 5;

    private static final Map<PendingIntent, Map<String, Geofence>> REGISTERED = new HashMap<>();

    GeofencingClient(Context context) {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            Map<String, Geofence> fences = REGISTERED.get(pendingIntent);
            if (fences == null && REGISTERED.size() >= MAX_PENDING_INTENTS) {
                return Tasks.forException(new ApiException(
                        new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS)));
            }
            Map<String, Geofence> updated = fences == null ? new LinkedHashMap<String, Geofence>()
                    : new LinkedHashMap<>(fences);
            for (Geofence geofence : request.getGeofences()) {
                updated.put(geofence.getRequestId(), geofence);
            }
            if (count() - (fences == null ? 0 : fences.size()) + updated.size() > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(
                        new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            REGISTERED.put(pendingIntent, updated);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTERED) {
            REGISTERED.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** The registered geofence with the given request id, or null. */
    static Geofence find(String requestId) {
        synchronized (REGISTERED) {
            for (Map<String, Geofence> fences : REGISTERED.values()) {
                Geofence geofence = fences.get(requestId);
                if (geofence != null) {
                    return geofence;
                }
            }
        }
        return null;
    }

    private static int count() {
        int count = 0;
        for (Map<String, Geofence> fences : REGISTERED.values()) {
            count += fences.size();
        }
        return count;
    }
}
