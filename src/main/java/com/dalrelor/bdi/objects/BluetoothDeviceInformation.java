/*
 * Plain holder for a Bluetooth device's name, address and visibility; the primitive boolean
 * argument is boxed into the Boolean field.
 */
package com.dalrelor.bdi.objects;

public class BluetoothDeviceInformation {
    public String DeviceName;

    public String DeviceAddress;

    public Boolean DeviceVisible;


    public BluetoothDeviceInformation(String deviceName, String deviceAddress, boolean deviceVisible) {
        this.DeviceName = deviceName;
        this.DeviceAddress = deviceAddress;
        this.DeviceVisible = deviceVisible;
    }

}
