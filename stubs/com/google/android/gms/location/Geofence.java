// Stand-in for Google Play services' com.google.android.gms.location.Geofence: a circular region
// around a point, watched for the transitions named by its transition types.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationTime;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transitionTypes = builder.transitionTypes;
        expirationTime = builder.expirationDuration < 0 ? NEVER_EXPIRE
                : System.currentTimeMillis() + builder.expirationDuration;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US,
                "Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm, @%d]",
                requestId, transitionTypes, latitude, longitude, radius, expirationTime);
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        /**
         * The default is never expiring, so build() accepts a builder without
         * setExpirationDuration, whereas Play services' builder throws "Expiration not set." in
         * that case.
         */
        private long expirationDuration = NEVER_EXPIRE;
        private boolean regionSet;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Unlike Play services, this stub has no loitering delay, so a DWELL transition builds
         * without one.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("Invalid radius: " + radius);
            }
            return new Geofence(this);
        }
    }
}
