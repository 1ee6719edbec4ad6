/*
 * Receives the broadcasts produced by the PendingIntent that GpsPolling.startGpsPolling registers.
 * It logs the new position when a location extra is present, and logs the current provider list
 * when a provider-enabled extra is present. The two checks are independent, so one intent may
 * trigger both.
 */
package si.ralnonex.host.staff.location.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class GpsPollingLocationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "gps-polling-location-receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received location update intent");
        if(intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            Location l;
            // The typed getParcelableExtra exists only from Android 13 (TIRAMISU). Older versions
            // use the untyped, deprecated overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                l = intent.getParcelableExtra(
                        LocationManager.KEY_LOCATION_CHANGED,
                        Location.class
                );
            } else {
                l = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
            }
            Log.d(TAG, String.format("Location changed to %f, %f \u00b1 %f", l.getLatitude(), l.getLongitude(), l.getAccuracy()));
        }

        // The extra's boolean value is not read. Any provider state change that carries this key
        // logs the whole provider list.
        if(intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            LocationManager gpsService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = gpsService.getAllProviders();
            Log.d(TAG, String.format("New location provider enabled, list of location providers now: %s", providers));
        }
    }
}
