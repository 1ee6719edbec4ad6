/*
 * Runs one automatic door unlock attempt as a foreground WorkManager worker. The constructor reads
 * controller ids, user ids, RSSI and delay from the work input, builds a BLE-backed
 * SmartDoorService and an event-log context map, and creates the notification channel once per
 * process. doWork promotes the worker to foreground with a notification that carries a Cancel
 * action, builds DoorUnlockRequestSettings from the input and calls unlockDoor with a callback
 * that updates the notification and the event log for each state. It then sleeps five seconds and
 * returns success. onStopped and requestUnlockAbort both call abortUnlock on the shared service.
 */
package si.ralnonex.host.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import si.ralnonex.ble.BleManager;
import si.ralnonex.host.staff.event_log.EventLog;
import si.ralnonex.smartdevice.DoorUnlockRequestSettings;
import si.ralnonex.smartdevice.SmartDoorService;

public class AutomaticSmartDoorWorker extends Worker {
    private static final String TAG = "auto-smart-host-worker";
    private static final String CHANNEL_ID = "adc-smart-host";
    private static final String ACTION_ABORT = "abort";
    /**
     * Static, so the counter is shared by all workers in the process; only getNextNotificationId
     * changes it.
     */
    private static int lastNotificationId = 0;
    /**
     * Static, so only the first worker constructed in a process creates the channel and later
     * workers skip that step.
     */
    private static boolean mChannelCreated = false;
    /**
     * Fixed per worker; it is both the notification id and the request code of the Cancel
     * PendingIntent.
     */
    private final int mNotificationId;
    private NotificationManagerCompat mNotificationManager;
    private SmartDoorService mSmartDoorService;
    private Data mInputData;
    private EventLog mEventLog;
    /**
     * Attached to every event this worker logs; its random id ties together all events of one run.
     */
    private Map<String, String> mEventLogAdditionalData;

    private static final int MAX_NOTIFICATION_ID = 100;
    private static synchronized int getNextNotificationId() {
        // Cycles through 1..100 and never yields 0. From 0 it gives 1, then 2, and so on; after 100
        // it gives 1 again. The 101st worker reuses an id.
        lastNotificationId = lastNotificationId % MAX_NOTIFICATION_ID + 1;

        return lastNotificationId;
    }


    public AutomaticSmartDoorWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params) {
        super(appContext, params);

        Log.d(TAG, String.format("Creating automatic smart door worker %s", this.getId()));

        mNotificationId = getNextNotificationId();
        Log.d(TAG, String.format("Automatic door worker with id %s assigned notification id %d", this.getId(), mNotificationId));

        // Failures here are logged and swallowed, so the worker is still created, and any field
        // after the failing step stays null.
        try {
            mNotificationManager = NotificationManagerCompat.from(appContext);

            mSmartDoorService = new SmartDoorService(new BleManager(appContext));

            mInputData = params.getInputData();
            mEventLog = EventLog.getInstance(appContext);

            String[] controllerIds = mInputData.getStringArray("controller_ids");
            String userId = mInputData.getString("user_id");
            String userDeviceId = mInputData.getString("user_device_id");

            mEventLogAdditionalData = new HashMap<>();
            mEventLogAdditionalData.put("id", UUID.randomUUID().toString());
            // Uses -50 when the input has no required_rssi, the same default doWork passes to the
            // unlock request, so the log matches the request.
            mEventLogAdditionalData.put("rssi", Integer.toString(mInputData.getInt("required_rssi", -50)));
            // Defaults to 0 seconds, the same default doWork uses.
            mEventLogAdditionalData.put("delaySeconds", Float.toString(mInputData.getFloat("door_unlock_delay_seconds", 0)));
            // When controller_ids is absent, getStringArray returns null and String.join throws;
            // the catch below logs it and the remaining entries stay unset.
            mEventLogAdditionalData.put("controllers", String.join(", ", controllerIds));
            mEventLogAdditionalData.put("userId", userId);
            mEventLogAdditionalData.put("userDeviceId", userDeviceId);

            mEventLog.logEvent("Auto unlock started", "auto-unlock", mEventLogAdditionalData);
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to initialize components:", ex);
        }


        if(!mChannelCreated) {
            mChannelCreated = true;

            // Notification channels exist only from API 26; on older versions the channel id is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Notification channel for ADC smart door notifications");

                mNotificationManager.createNotificationChannel(channel);
            }
        }

        Log.d(TAG, "Created automatic smart door worker");
    }

    @Override
    public void onStopped() {
        Log.d(TAG, String.format("Automatic door worker id %s stopping", this.getId()));

        // Called by WorkManager when this work is cancelled or otherwise stopped, so an unlock in
        // progress is aborted too.
        mSmartDoorService.abortUnlock();
        super.onStopped();
    }

    /**
     * Aborts the BLE unlock, cancels this work request by id, which makes WorkManager stop the
     * worker and call onStopped, and logs the cancel with this run's context.
     */
    public void requestUnlockAbort(final Context context) {
        mSmartDoorService.abortUnlock();

        WorkManager.getInstance(context).cancelWorkById(getId());

        EventLog.getInstance(context).logEvent("Unlock canceled", "auto-unlock", mEventLogAdditionalData);
    }

    /**
     * Returns a new builder on each call; doWork keeps one builder and changes only its content
     * text per state.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        Intent broadcastIntent = new Intent(getApplicationContext(), SmartDoorServiceNotificationBroadcastReceiver.class);
        broadcastIntent.setAction(ACTION_ABORT);

        // Lets the receiver find the worker to cancel
        broadcastIntent.putExtra("worker_id", this.getId().toString());

        IconCompat cancelIcon = IconCompat.createWithResource(getApplicationContext(), R.mipmap.ic_notification);
        // Extras are not part of intent matching, so the notification id as request code gives each
        // worker its own PendingIntent. FLAG_IMMUTABLE is required from API 31.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(getApplicationContext(), mNotificationId, broadcastIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(cancelIcon, "Cancel", cancelIntent).build();

        // Ongoing keeps the notification from being swiped away, and FOREGROUND_SERVICE_IMMEDIATE
        // shows it at once instead of after the delay newer Android versions may apply to
        // foreground service notifications.
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle("ADC smart door")
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(action)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
                .setContentText("Scanning for door #1");

        // The three-argument ForegroundInfo with a service type exists only from API 29; older
        // versions use the two-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(mNotificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE);
        }
        else {
            return new ForegroundInfo(mNotificationId, notificationBuilder.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Starting work");

        ForegroundInfo foregroundInfo = getForegroundInfo();

        try {
            Log.d(TAG, "calling setForegroundAsync");
            // get() blocks until promotion to foreground completes or fails, so scanning does not
            // start before the notification is shown.
            setForegroundAsync(foregroundInfo).get();
            Log.d(TAG, "setForegroundAsync finished");

            // The 1.5 s pause is inside the try, so it is skipped when promotion throws.
            Thread.sleep(1500);
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "Failed to setForegroundAsync, continuing anyway...", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Failed to start foreground service, continuing anyway...", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "Waiting for foreground service start was interrupted, continuing anyway...", e);
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

        // Read again with the same keys and defaults as the constructor.
        String[] controllerIds = mInputData.getStringArray("controller_ids");
        String userId = mInputData.getString("user_id");
        String userDeviceId = mInputData.getString("user_device_id");
        int requiredRssi = mInputData.getInt("required_rssi", -50);
        float delaySeconds = mInputData.getFloat("door_unlock_delay_seconds", 0);

        mEventLog.logEvent("Auto unlock started", "auto-unlock", mEventLogAdditionalData);

        try {
            DoorUnlockRequestSettings.Builder unlockRequestSettingsBuilder = new DoorUnlockRequestSettings.Builder();

            for(String controllerId : controllerIds) {
                unlockRequestSettingsBuilder.addControllerId(controllerId);
            }

            DoorUnlockRequestSettings unlockRequestSettings = unlockRequestSettingsBuilder
                    .setUserId(userId)
                    .setUserDeviceId(userDeviceId)
                    .setMinRequiredRSSI(requiredRssi)
                    .addControllerIds(Arrays.asList(controllerIds))
                    .setMinDoorUnlockDelayInSeconds(delaySeconds)
                    .setServiceUuid(ParcelUuid.fromString("2a35fd84-3cde-4e38-8f37-6d866f05d0ac"))
                    .setCharacteristicName("auto-unlock")
                    .build();

            // Each state change rewrites the notification under the same id; states not listed
            // here leave it unchanged.
            mSmartDoorService.unlockDoor(unlockRequestSettings, state -> {
                switch(state) {
                    case Scanning:
                        notificationBuilder.setContentText("Scanning for devices...");
                        mEventLog.logEvent("Started scanning for devices", "auto-unlock", mEventLogAdditionalData);
                        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
                        break;
                    case Connecting:
                        notificationBuilder.setContentText("Found device, connecting...");
                        mEventLog.logEvent("Found device", "auto-unlock", mEventLogAdditionalData);
                        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
                        break;
                    case WaitingToGetInRange:
                        notificationBuilder.setContentText("Waiting to get in range");
                        mEventLog.logEvent("Waiting to get in range", "auto-unlock", mEventLogAdditionalData);
                        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
                        break;
                    // Only logs, so the notification keeps the text of the previous state.
                    case WaitingOutDelay:
                        mEventLog.logEvent("Waiting out delay", "auto-unlock", mEventLogAdditionalData);
                        break;
                    case DiscoveringServices:
                        notificationBuilder.setContentText("Unlocking door");
                        mEventLog.logEvent("Starting unlock", "auto-unlock", mEventLogAdditionalData);
                        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
                        break;
                    case Finished:
                        notificationBuilder.setContentText("Door unlocked");
                        mEventLog.logEvent("Door unlocked", "auto-unlock", mEventLogAdditionalData);
                        mNotificationManager.notify(mNotificationId, notificationBuilder.build());
                        break;
                }
            });
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to unlock door", ex);
            mEventLog.logEvent("Door unlock failed", "auto-unlock", ex, mEventLogAdditionalData);
        }

        Log.d(TAG, "Delaying");

        try {
            // Fixed 5 s wait before the worker finishes; an interrupt ends it early and is logged.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Delay exited early:", e);
            mEventLog.logEvent("Auto unlock exited early", "auto-unlock", e, mEventLogAdditionalData);
        }

        mEventLog.logEvent("Auto unlock exited", "auto-unlock", mEventLogAdditionalData);
        Log.d(TAG, "Exiting");

        // Success is returned whether or not the door opened; the event log is the record of
        // failures.
        return Result.success();
    }
}
