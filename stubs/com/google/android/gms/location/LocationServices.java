/*
 * Stand-in for Google Play services' geofencing (a separate app on a phone, not here); only the
 * members this project calls, with the geofences kept in this process.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
