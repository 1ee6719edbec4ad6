/*
 * Stand-in for Google Play services' geofencing (a separate app on a phone, not here); only the
 * members this project calls, with the geofences kept in this process.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.List;

/**
 * Reads a transition from the intent that Play services fills in: the transition under
 * {@link #EXTRA_TRANSITION} and the triggering geofences, a serializable list, under
 * {@link #EXTRA_TRIGGERING_GEOFENCES}.
 */
public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "gms.location.extra.transition";
    public static final String EXTRA_TRIGGERING_GEOFENCES = "gms.location.extra.triggering_geofences";

    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
    }

    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        return new GeofencingEvent(
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                (List<Geofence>) intent.getSerializableExtra(EXTRA_TRIGGERING_GEOFENCES));
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }
}
