/*
 * Selects how much GPS polling accompanies registered geofences.
 */
package si.ralnonex.host.staff;

public enum GeofencePollingType {
  PASSIVE,
  REQUEST_GPS_LOCATION_UPDATES,
  REQUEST_GPS_LOCATION_UPDATES_WITH_SERVICE
}
