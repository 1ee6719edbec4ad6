/*
 * Runs GPS location polling in two independent ways. The first way registers a broadcast
 * PendingIntent so that updates reach GpsPollingLocationBroadcastReceiver. The second way starts
 * or stops GpsPollingForegroundService, which registers its own listener. startGpsPolling checks
 * that a GPS provider exists before it registers. stopGpsPolling removes the registration by
 * rebuilding an equal PendingIntent through the same helper. The service pair only sends explicit
 * intents to the service class.
 */
package si.ralnonex.host.staff.location.polling;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

public class GpsPolling {
    private static final String TAG = "gps-poller";

    /**
     * Request code 2 and the same receiver intent each time give an equal PendingIntent, so
     * stopGpsPolling can cancel what startGpsPolling registered. FLAG_MUTABLE lets the system add
     * the location extras on delivery.
     */
    public static PendingIntent getLocationPollingBroadcastPendingIntent(Context context) {
        Log.d(TAG, "Getting pending intent");
        Intent intent = new Intent(context, GpsPollingLocationBroadcastReceiver.class);
        return PendingIntent.getBroadcast(
                context,
                2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    /**
     * Throws a plain Exception when the device lists no GPS provider. A SecurityException from
     * requestLocationUpdates is passed on when location permission is missing.
     */
    public static void startGpsPolling(@NonNull Context context) throws Exception, SecurityException {
        LocationManager gpsService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderFound = false;
        // getAllProviders includes disabled providers, so this check only proves that a GPS
        // provider exists, not that it is switched on.
        List<String> providers = gpsService.getAllProviders();

        Log.d(TAG, String.format("Available location providers: %s", providers));

        for (String p : providers) {
            if (p.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                gpsProviderFound = true;
                break;
            }
        }

        if (!gpsProviderFound) {
            throw new Exception("Gps provider not available");
        }

        try {
            // Updates come at least 10000 ms apart and only after a move of at least 250 m. A
            // later call with an equal PendingIntent replaces this request rather than adding a
            // second one.
            gpsService.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000,
                    250f,
                    getLocationPollingBroadcastPendingIntent(context)
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to add gps polling", e);
            // The error is logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    public static void stopGpsPolling(@NonNull Context context) {
        LocationManager gpsService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The system matches the registration by an equal PendingIntent, so the request code
            // and intent here must stay the same as in startGpsPolling.
            gpsService.removeUpdates(getLocationPollingBroadcastPendingIntent(context));
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop gps polling", e);
            throw e;
        }
    }

    public static void startGpsPollingService(@NonNull Context applicationContext) {
        Log.d(TAG, "Starting GPS polling service");
        Intent intent = new Intent(applicationContext, GpsPollingForegroundService.class);
        // On Android O and later, the started service must call startForeground soon after
        // starting. GpsPollingForegroundService does this in onStartCommand.
        ContextCompat.startForegroundService(applicationContext, intent);
    }

    public static void stopGpsPollingService(@NonNull Context applicationContext) {
        Log.d(TAG, "Stopping GPS polling service");
        Intent i = new Intent(applicationContext, GpsPollingForegroundService.class);
        // stopService returns false when the service was not running, which is logged as an error.
        if(applicationContext.stopService(i)) {
            Log.d(TAG, "GPS polling stopped");
        } else {
            Log.e(TAG, "GPS polling failed to stop");
        }
    }
}
