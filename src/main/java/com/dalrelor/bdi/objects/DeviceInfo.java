/*
 * Serializable snapshot of the device and app: OS, app version and build, device id, maker, model,
 * version and a time-zone offset, all as public fields. The copy constructor feeds each field of
 * another instance into the full constructor, which chains to the empty one before assigning.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = -3439046947835246425L;

    public String OS;

    public String AppVersion;

    public String AppBuild;

    public String DeviceID;

    public String Manufacturer;

    public String Model;

    public String Version;

    /**
     * An int, so it reads 0 when never set.
     */
    public int TimeZoneOffset;

    public DeviceInfo() {
        super();
    }

    /**
     * Copies field by field; a null argument throws NullPointerException on the first field read,
     * and since strings are immutable, sharing them ties the two objects together in no way.
     */
    public DeviceInfo(final DeviceInfo deviceInfo) {
        this(deviceInfo.OS, deviceInfo.AppVersion, deviceInfo.AppBuild, deviceInfo.DeviceID, deviceInfo.Manufacturer,
                deviceInfo.Model, deviceInfo.Version, deviceInfo.TimeZoneOffset);
    }

    public DeviceInfo(String OS,
                      String appVersion,
                      String appBuild,
                      String deviceID,
                      String manufacturer,
                      String model,
                      String version,
                      int timeZoneOffset) {
        this();
        this.OS = OS;
        this.AppVersion = appVersion;
        this.AppBuild = appBuild;
        this.DeviceID = deviceID;
        this.Manufacturer = manufacturer;
        this.Model = model;
        this.Version = version;
        this.TimeZoneOffset = timeZoneOffset;
    }
}
