/*
 * Immutable snapshot of bootloader and firmware versions, serial number and MAC address: all four
 * fields are final, set once by the constructor and only read through getters.
 */
package com.dalrelor.bdi.objects;

public class BootloaderInformation {
    private final Version bootloaderVersion;

    private final Version firmwareVersion;

    private final String serialNumber;

    private final String MACAddress;

    /**
     * Arguments are stored without checks, so any of them may be null.
     */
    public BootloaderInformation(Version bootloaderVersion, Version firmwareVersion, String serialNumber, String MACAddress) {
        this.bootloaderVersion = bootloaderVersion;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.MACAddress = MACAddress;
    }

    public Version getBootloaderVersion() {
        return bootloaderVersion;
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMACAddress() {
        return MACAddress;
    }
}
