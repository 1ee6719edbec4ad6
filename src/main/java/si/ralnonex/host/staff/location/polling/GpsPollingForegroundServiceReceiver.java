/*
 * Receives the broadcast from the notification's Stop action and stops
 * GpsPollingForegroundService. The service's onDestroy then unregisters its location listener.
 */
package si.ralnonex.host.staff.location.polling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GpsPollingForegroundServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "gps-polling-service-receiver";
    /**
     * This must match the action set in GpsPollingForegroundService.getStopAction. Intents with
     * any other action are ignored.
     */
    public static final String POLLING_STOP_ACTION = "si.ralnonex.polling.STOP";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "Gps polling foreground service receiver received intent");

        if (intent.getAction().equalsIgnoreCase(POLLING_STOP_ACTION)) {
            Intent i = new Intent(context, GpsPollingForegroundService.class);
            // stopService returns false when the service is not running, which is logged only as a
            // warning.
            if(context.stopService(i)) {
                Log.d(TAG, "GPS polling stopped");
            } else {
                Log.w(TAG, "GPS polling failed to stop");
            }
        }
    }
}
