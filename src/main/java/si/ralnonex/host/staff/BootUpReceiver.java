/*
 * Enqueues BootSetupWorker as unique work named bootStartup on every broadcast it receives,
 * without looking at the intent's action.
 */
package si.ralnonex.host.staff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class BootUpReceiver extends BroadcastReceiver {
    private static final String TAG = "adc-host-boot-up";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Device boot up received");
        Log.d(TAG, "Preparing work request");

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(BootSetupWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);

        // REPLACE cancels any pending or running bootStartup work, so repeated broadcasts leave
        // only the newest request.
        workManager.enqueueUniqueWork("bootStartup", ExistingWorkPolicy.REPLACE, workRequest);


        Log.d(TAG, "Worker queued");
    }
}
