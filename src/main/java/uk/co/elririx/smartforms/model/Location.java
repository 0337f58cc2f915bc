/*
 * Serializable location snapshot with latitude, longitude and timezone offset as strings plus an
 * integer accuracy.
 */
package uk.co.elririx.smartforms.model;

import java.io.Serializable;

/**
 * Represents a location
 */
public class Location implements Serializable {

    public String Latitude;
    public String Longitude;
    public int Accuracy;
    public String TimezoneOffset;

}
