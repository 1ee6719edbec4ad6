/*
 * Runs the geofence re-registration in GeofencingModule.reregisterAllGeofences inside a
 * WorkManager worker, which BootUpReceiver enqueues as expedited work. The constructor creates a
 * general notification channel on API 26 and later. getForegroundInfo supplies an ongoing
 * notification under one fixed id for when the work runs in the foreground. doWork returns failure
 * if re-registration throws and success otherwise.
 */
package si.ralnonex.host.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BootSetupWorker extends Worker {
    private static final String TAG = "host-boot-setup-worker";
    private static final String NOTIFICATION_CHANNEL_ID = "general";
    private static final String NOTIFICATION_CHANNEL_NAME = "General";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Notification channel for miscellaneous notifications";
    /**
     * One fixed id, so every run reuses the same notification slot instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 66797984;

    private Context mContext;
    private NotificationManagerCompat mNotificationManager;

    public BootSetupWorker(Context context, WorkerParameters params) {
        super(context, params);

        mContext = context;
        mNotificationManager = NotificationManagerCompat.from(context);

        // Runs on every construction; creating a channel whose id already exists leaves its
        // importance as it is and at most updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);

            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * From API 26 the channel's high importance governs how the notification is shown, and
     * PRIORITY_MIN applies only on older versions.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle("ADC Host setup")
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MIN);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
                .setContentText("Setting up automatic unlocking");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
        }
        else {
            return new ForegroundInfo(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    @Override
    public void onStopped() {
        Log.d(TAG, String.format("Boot setup worker %s stopping", this.getId()));
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, String.format("Boot setup worker %s starting work", this.getId()));

        try {
            GeofencingModule.reregisterAllGeofences(mContext);
        }
        catch(Exception ex) {
            Log.e(TAG, "Something went wrong when re-registering geofences", ex);

            // Failure marks the work as finished without a retry, so the geofences stay
            // unregistered until the work is enqueued again.
            return Result.failure();
        }

        return Result.success();
    }
}
