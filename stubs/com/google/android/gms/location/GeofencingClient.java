/*
 * Stand-in for Google Play services' geofencing (a separate app on a phone, not here); only the
 * members this project calls, with the geofences kept in this process.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each app's geofences by request id, with the PendingIntent they were added with; an added
 * geofence replaces one with the same request id.
 */
public class GeofencingClient {
    private static final Map<Context, Map<String, Registration>> sRegistrations = new HashMap<>();

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final Map<String, Registration> mRegistrations;

    GeofencingClient(Context context) {
        synchronized (sRegistrations) {
            mRegistrations = sRegistrations.computeIfAbsent(context.getApplicationContext(), c -> new LinkedHashMap<>());
        }
    }

    /**
     * Play services fails this without location permission. Here no permission is checked, and the
     * task always succeeds.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (mRegistrations) {
            for (Geofence geofence : request.getGeofences()) {
                mRegistrations.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (mRegistrations) {
            mRegistrations.keySet().removeAll(requestIds);
        }
        return new Task<>(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (mRegistrations) {
            mRegistrations.values().removeIf(r -> r.pendingIntent.equals(pendingIntent));
        }
        return new Task<>(null);
    }

    /** What Play services holds for this app now. */
    public List<Geofence> getRegisteredGeofences() {
        synchronized (mRegistrations) {
            List<Geofence> result = new ArrayList<>();
            mRegistrations.values().forEach(r -> result.add(r.geofence));
            return result;
        }
    }
}
