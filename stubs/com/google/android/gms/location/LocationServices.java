// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the entry point
// to the geofencing client.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
