package com.dalrelor.bdi.objects;

import android.location.Location;

import java.io.Serializable;
import java.util.Date;

/**
 * Where a bead was checked; written into bdidata.json with the bead. A new instance holds no fix.
 */
public class GPSCoordinates implements Serializable {
    private static final long serialVersionUID = 3125720311904561092L;

    private double latitude;
    private double longitude;
    private float accuracy;
    private Date time;

    public GPSCoordinates() {
    }

    public GPSCoordinates(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        time = new Date(location.getTime());
    }
}
