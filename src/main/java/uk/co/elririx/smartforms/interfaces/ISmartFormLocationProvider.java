/*
 * Supplies the most recently known location as a model object.
 */
package uk.co.elririx.smartforms.interfaces;

import uk.co.elririx.smartforms.model.Location;

public interface ISmartFormLocationProvider {
    Location lastLocation();
}
