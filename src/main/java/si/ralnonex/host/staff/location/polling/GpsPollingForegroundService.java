/*
 * A foreground service keeps GPS updates flowing to an in-process listener while it shows an
 * ongoing notification with a Stop action. onCreate runs first: it creates the channel, builds the
 * single shared notification builder, checks for a GPS provider and registers the listener.
 * onStartCommand then promotes the service to the foreground with that builder. The listener
 * rewrites the notification text when GPS is enabled or disabled. The Stop action broadcasts to
 * GpsPollingForegroundServiceReceiver, which stops the service, and onDestroy then removes the
 * listener.
 */
package si.ralnonex.host.staff.location.polling;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import si.ralnonex.host.staff.R;

public class GpsPollingForegroundService extends Service {
    private static final String TAG = "gps-polling-service";
    private static final String NOTIFICATION_CHANNEL_ID = "auto-unlock-location-polling";
    private static final String NOTIFICATION_CHANNEL_NAME = "Auto unlock - location polling";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Channel for the ADC Home automatic unlock location polling foreground service";
    private static final int NOTIFICATION_ID = 718083;

    /**
     * These are set in onCreate and read by the listener callbacks, so they must exist before any
     * provider change can arrive.
     */
    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * This is assigned inside the try in onCreate, and onDestroy unregisters the same instance.
     */
    private LocationListener mLocationListener;

    /**
     * The PendingIntent is immutable because nothing adds extras on delivery. The null icon gives
     * a text-only "Stop" button.
     */
    private NotificationCompat.Action getStopAction() {
        final Intent stopIntent = new Intent(getApplicationContext(), GpsPollingForegroundServiceReceiver.class);
        stopIntent.setAction(GpsPollingForegroundServiceReceiver.POLLING_STOP_ACTION);
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new NotificationCompat.Action.Builder(
                null,
                "Stop",
                stopPendingIntent
        ).build();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // setOngoing keeps the notification from being swiped away. FOREGROUND_SERVICE_IMMEDIATE
        // shows it at once instead of letting the system defer it. The text set here is what
        // onProviderEnabled restores later.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle("ADC Host geofence monitoring")
                .setContentText("Improving geofence accuracy")
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(getStopAction())
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    @Override
    public int onStartCommand(@NonNull Intent intent, int flags, int startId) {
        // From Android Q the location service type must be declared, or location access while in
        // the background is not granted to the foreground service.
        // The builder from onCreate keeps a provider error that it already shows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, mNotificationBuilder.build());
        }
        // START_STICKY asks the system to recreate the service after killing it. onCreate then
        // registers the listener again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "GPS polling service being created");
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        // Notification channels exist only from Android O. Creating a channel whose ID already
        // exists does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            mNotificationManager.createNotificationChannel(channel);
        }

        // The listener and onStartCommand use this one builder, so later provider changes edit the
        // same notification state.
        mNotificationBuilder = getNotificationBuilder();

        LocationManager gpsService = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderFound = false;
        // This is the same existence check as in GpsPolling: disabled providers are still listed.
        List<String> providers = gpsService.getAllProviders();

        Log.d(TAG, String.format("Available location providers: %s", providers));

        for (String p : providers) {
            if (p.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                gpsProviderFound = true;
                break;
            }
        }

        // Execution does not return here. The notification only shows the error, and the
        // registration below is still attempted, with any failure only logged.
        if (!gpsProviderFound) {
            Log.e(TAG, "Gps provider not available");
            mNotificationBuilder.setContentText("GPS provider not available");
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        }

        try {
            // Because no Looper is given, callbacks run on the looper of the thread calling
            // onCreate, which is the main thread.
            mLocationListener = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    // The location is not read. The registration itself is what keeps GPS updates
                    // running.
                    Log.d(TAG, "Location change detected");
                }

                @Override
                public void onProviderEnabled(@NonNull String provider) {
                    Log.v(TAG, String.format("Provider enabled: %s", provider));
                    if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                        // This restores the default text from getNotificationBuilder after an
                        // earlier "disabled" message.
                        mNotificationBuilder.setContentText("Improving geofence accuracy");
                        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                    }
                }

                @Override
                public void onProviderDisabled(@NonNull String provider) {
                    Log.v(TAG, String.format("Provider disabled: %s", provider));
                    if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                        mNotificationBuilder.setContentText("GPS provider disabled");
                        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                    }
                }

                @Override
                public void onStatusChanged(@NonNull String provider, int status, @NonNull Bundle extras) {
                    // Only logged. The system no longer calls this callback from Android Q on.
                    Log.v(TAG, String.format("Provider status changed for \"%s\" to %d", provider, status));
                }
            };
            // These are the same limits as GpsPolling: at least 10 s between updates and at least
            // 250 m of movement.
            gpsService.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000,
                    250f,
                    mLocationListener
            );
        } catch (Exception e) {
            // After a failure here the service keeps running and keeps its notification, but
            // receives no location updates.
            Log.e(TAG, "Failed to request location updates", e);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "GPS polling service is being destroyed");
        LocationManager gpsService = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Log.d(TAG, "Stopping GPS polling");
            // Any failure here, such as a listener that was never registered, is only logged so
            // that destruction can finish.
            gpsService.removeUpdates(mLocationListener);
            Log.d(TAG, "GPS polling stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to disabled GPS polling", e);
        }
    }
}
