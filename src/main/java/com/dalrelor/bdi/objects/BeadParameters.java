/*
 * Serializable settings for one bead: machine identity, weld number, a welding standard id with
 * optional custom standard details, and pipe material, size and SDR with a flag for custom size.
 * There is no explicit constructor, so a new instance holds null references, zero numbers and
 * false for the custom-size flag until setters run. CustomWeldingStandardDetails is a static
 * nested class, so it serializes without any link to an outer BeadParameters.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.UUID;

public class BeadParameters implements Serializable {
    private static final long serialVersionUID = -8111053040728070151L;

    private UUID machineBDIUUID;

    private String machineSerialNumber;

    private int weldNumber;

    private int weldingStandardID;

    /**
     * Null until set; it is stored apart from weldingStandardID, and neither setter changes the
     * other.
     */
    private CustomWeldingStandardDetails weldingStandardCustomDetails;

    private int pipeMaterialID;

    /**
     * Only stored; its accessors use the IsCustomPipeSize names, and nothing in this class ties it
     * to pipeSize.
     */
    private boolean customPipeSize;

    private int pipeSize;

    /**
     * Held as double, unlike the other numeric fields, so fractional values are kept.
     */
    private double pipeSDR;

    public UUID getMachineBDIUUID() {
        return machineBDIUUID;
    }

    public void setMachineBDIUUID(UUID machineBDIUUID) {
        this.machineBDIUUID = machineBDIUUID;
    }

    public String getMachineSerialNumber() {
        return machineSerialNumber;
    }

    public void setMachineSerialNumber(String machineSerialNumber) {
        this.machineSerialNumber = machineSerialNumber;
    }

    public int getWeldNumber() {
        return weldNumber;
    }

    public void setWeldNumber(int weldNumber) {
        this.weldNumber = weldNumber;
    }

    public int getWeldingStandardID() {
        return weldingStandardID;
    }

    public void setWeldingStandardID(int weldingStandardID) {
        this.weldingStandardID = weldingStandardID;
    }

    public CustomWeldingStandardDetails getWeldingStandardCustomDetails() {
        return weldingStandardCustomDetails;
    }

    @SuppressWarnings("unused")
    public void setWeldingStandardCustomDetails(CustomWeldingStandardDetails weldingStandardCustomDetails) {
        this.weldingStandardCustomDetails = weldingStandardCustomDetails;
    }

    public int getPipeMaterialID() {
        return pipeMaterialID;
    }

    public void setPipeMaterialID(int pipeMaterialID) {
        this.pipeMaterialID = pipeMaterialID;
    }

    public boolean getIsCustomPipeSize() {
        return customPipeSize;
    }

    @SuppressWarnings("unused")
    public void setIsCustomPipeSize(boolean customPipeSize) {
        this.customPipeSize = customPipeSize;
    }

    public int getPipeSize() {
        return pipeSize;
    }

    @SuppressWarnings("unused")
    public void setPipeSize(int pipeSize) {
        this.pipeSize = pipeSize;
    }

    public double getPipeSDR() {
        return pipeSDR;
    }

    @SuppressWarnings("unused")
    public void setPipeSDR(double pipeSDR) {
        this.pipeSDR = pipeSDR;
    }


    /**
     * Its three fields can be set only through the three-argument constructor; the class has no
     * setters.
     */
    public static class CustomWeldingStandardDetails implements Serializable {
        private static final long serialVersionUID = 7051033437952646349L;

        private UUID uuid;

        private String name;

        private String revision;

        /**
         * Leaves uuid, name and revision null.
         */
        @SuppressWarnings("unused")
        public CustomWeldingStandardDetails() {
            super();
        }

        public CustomWeldingStandardDetails(UUID uuid, String name, String revision) {
            this();
            this.uuid = uuid;
            this.name = name;
            this.revision = revision;
        }
    }
}
