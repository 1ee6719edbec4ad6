/*
 * Checks that a boot broadcast restores what the app had asked of the platform. Two stored
 * geofences and semi-active polling are set up through the module. The test then removes them from
 * the geofencing client and the location manager, as a restart would, sends BOOT_COMPLETED, and
 * waits for BootSetupWorker to succeed.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import androidx.work.WorkInfo;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import si.ralnonex.host.staff.location.polling.GpsPolling;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootReregistersStoredGeofencesAndRestartsPolling() throws Exception {
        Host.boot();
        // The boot setup runs as queued work, so it needs an executor that actually runs it.
        Host.workManager(Executors.newSingleThreadExecutor());
        GeofencingModule geofencing = Host.module(GeofencingModule.class);
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1"), a)).error());
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("yard", "c-2"), a)).error());
        assertNull(Host.call(a -> geofencing.setGeofencePollingType("semi-active", a)).error());

        // The phone restarts: Play services and the location manager forget what the app asked for.
        GeofencingClient client = LocationServices.getGeofencingClient(Host.app());
        client.removeGeofences(List.of("gate", "yard"));
        LocationManager locationManager = Host.app().getSystemService(LocationManager.class);
        locationManager.removeUpdates(GpsPolling.getLocationPollingBroadcastPendingIntent(Host.app()));
        // Confirms the removal took effect, so anything found later was registered again.
        assertTrue(client.getRegisteredGeofences().isEmpty());

        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(WorkInfo.State.SUCCEEDED, Host.finalState(BootSetupWorker.class));
        List<String> ids = new ArrayList<>();
        for (Geofence g : client.getRegisteredGeofences()) ids.add(g.getRequestId());
        // Both geofences come back, in the order they were registered.
        assertEquals(List.of("gate", "yard"), ids);
        // Exactly one GPS update request, so polling was restarted once and not stacked.
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
    }
}
