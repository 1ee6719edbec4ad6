package si.ralnonex.host.staff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.WorkManager;

import java.util.UUID;

/**
 * Handles the Cancel action of AutomaticSmartDoorWorker's notification by cancelling that work;
 * WorkManager then stops the worker, whose onStopped aborts the unlock.
 */
public class SmartDoorServiceNotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "smart-door-notification-receiver";
    private static final String ACTION_ABORT = "abort";

    @Override
    public void onReceive(Context context, Intent intent) {
        String workerId = intent.getStringExtra("worker_id");
        Log.d(TAG, String.format("Received %s for worker %s", intent.getAction(), workerId));

        // Any other action, or an intent without worker_id, is only logged. A worker_id that is
        // not a UUID makes UUID.fromString throw.
        if (ACTION_ABORT.equals(intent.getAction()) && workerId != null) {
            WorkManager.getInstance(context).cancelWorkById(UUID.fromString(workerId));
        }
    }
}
