/*
 * Stand-in for Google Play services' geofencing (a separate app on a phone, not here); only the
 * members this project calls, with the geofences kept in this process.
 */
package com.google.android.gms.location;

import android.os.SystemClock;

import java.io.Serializable;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    long getExpirationTime();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationTime = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationTime = durationMillis < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + durationMillis;
            return this;
        }

        /** Transitions are sent by whoever plays Play services, so the types are not kept. */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            // Only a missing request id is refused here. Play services also refuses a geofence
            // without a region or transition types.
            if (mRequestId == null) throw new IllegalArgumentException("Request ID not set.");
            return new CircularGeofence(mRequestId, mLatitude, mLongitude, mRadius, mExpirationTime);
        }
    }

    /** Serializable, so that whoever plays Play services can put it in the event intent. */
    final class CircularGeofence implements Geofence, Serializable {
        private final String mRequestId;
        private final double mLatitude;
        private final double mLongitude;
        private final float mRadius;
        private final long mExpirationTime;

        CircularGeofence(String requestId, double latitude, double longitude, float radius, long expirationTime) {
            mRequestId = requestId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mExpirationTime = expirationTime;
        }

        public String getRequestId() { return mRequestId; }

        public double getLatitude() { return mLatitude; }

        public double getLongitude() { return mLongitude; }

        public float getRadius() { return mRadius; }

        public long getExpirationTime() { return mExpirationTime; }
    }
}
