/*
 * Checks how GeofencingModule's polling type drives location work: the stored word, the GPS update
 * requests the location manager holds in semi-active mode, and the foreground service started in
 * active mode. Each test boots Host, gets the module as React Native would, and registers one
 * geofence "gate" first, so a polling mode always has a geofence to serve. Results come back
 * through Host.call, whose error() and value() wait until the module answers.
 */
package si.ralnonex.host.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;


import si.ralnonex.host.staff.location.polling.GpsPollingForegroundService;

@RunWith(RobolectricTestRunner.class)
public class GeofencePollingTest {
    private GeofencingModule geofencing;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        Host.boot();
        geofencing = Host.module(GeofencingModule.class);
        locations = shadowOf(Host.app().getSystemService(LocationManager.class));
        // This registration matters because semi-active requests are dropped once the last
        // geofence goes, as the second test shows.
        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1"), a)).error());
    }


    @Test
    public void pollingTypeIsStoredByItsWordAndUnknownWordsAreRefused() {
        // With nothing set, the stored type reads "passive".
        assertEquals("passive", Host.call(a -> geofencing.getGeofencePollingType(a)).value());
        assertEquals("Unrecognized polling type: loud", Host.call(a -> geofencing.setGeofencePollingType("loud", a)).error());
        // Mixed case is accepted and read back in lowercase, so the word is matched without regard
        // to case and stored in one form.
        assertNull(Host.call(a -> geofencing.setGeofencePollingType("Semi-Active", a)).error());
        assertEquals("semi-active", Host.call(a -> geofencing.getGeofencePollingType(a)).value());
        assertNull(Host.call(a -> geofencing.setGeofencePollingType("passive", a)).error());
        // Going back to passive leaves no GPS request from the semi-active step.
        assertTrue(locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void semiActiveRequestsGpsUpdatesUntilTheLastGeofenceIsRemoved() {
        assertNull(Host.call(a -> geofencing.setGeofencePollingType("semi-active", a)).error());
        // Semi-active asks through one pending intent for the GPS provider, not a listener; the
        // active test counts listeners instead.
        assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(46.05);
        here.setLongitude(14.5);
        locations.simulateLocation(here);
        // The location reaches its receiver through the pending intent, so the main looper must
        // run before the log line exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("gps-polling-location-receiver").stream()
                .anyMatch(log -> log.msg.startsWith("Location changed to 46.05")));

        // "gate" is the only geofence, so removing it drops the GPS request even though the
        // polling type stays semi-active.
        assertNull(Host.call(a -> geofencing.removeGeofence("gate", a)).error());
        assertTrue(locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());

        assertNull(Host.call(a -> geofencing.registerGeofence(Host.geofence("gate", "c-1"), a)).error());
        // Registering a geofence again brings the request back without setting the type again.
        assertEquals(1, locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size());
        assertNull(Host.call(a -> geofencing.removeGeofences(a)).error());
        assertTrue(locations.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aPollingTypeThatCannotStartIsReportedAndNotStored() {
        // With no GPS provider, the semi-active request cannot be made.
        locations.removeProvider(LocationManager.GPS_PROVIDER);

        Host.Answer answer = Host.call(a -> geofencing.setGeofencePollingType("semi-active", a));
        assertEquals("Failed to update geofence polling type to semi-active", answer.error());
        // The failure comes only as the error, with no value beside it.
        assertNull(answer.value());
        assertEquals("passive", Host.call(a -> geofencing.getGeofencePollingType(a)).value());
    }

    @Test
    public void activeRunsTheServiceWhoseStopActionStopsIt() throws Exception {
        assertNull(Host.call(a -> geofencing.setGeofencePollingType("active", a)).error());
        // getNextStartedService only records the intent and does not run the service, so the test
        // builds the service itself from that intent.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(GpsPollingForegroundService.class.getName(), started.getComponent().getClassName());

        GpsPollingForegroundService service = Robolectric.buildService(GpsPollingForegroundService.class, started)
                .create().startCommand(0, 1).get();
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stop", notification.actions[0].title);

        // Sending the action's PendingIntent and idling the looper delivers it, and a stop request
        // for the same service class is then recorded on the application.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(Host.app()).getNextStoppedService();
        assertEquals(GpsPollingForegroundService.class.getName(), stopped.getComponent().getClassName());
    }
}
