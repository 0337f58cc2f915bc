/*
 * Supplies the current Location to callers that need the device's position.
 */
package uk.co.elririx.cpstatus;

import android.location.Location;

public interface GPSHandler {
    public Location getLocation();
}
