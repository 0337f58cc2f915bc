/*
 * Mutable description of a pipe and the machine it is on: machine UUID and serial number, an
 * optional weld number, material, custom flag, size and SDR. The no-arg constructor sets the
 * string and weld-number defaults, and the convenience constructor chains to it before filling in
 * the pipe properties.
 */
package com.dalrelor.bdi.objects;

import com.dalrelor.bdi.interfaces.Material;

import java.util.UUID;

public class PipeDetails {
    private UUID machineBDIUUID;
    private String machineSerialNumber;
    /**
     * Boxed so that null can mean "no weld number". Callers unboxing getWeldNumber must handle
     * null.
     */
    private Integer weldNumber;
    private Material material;
    private boolean customPipe;
    private int size;
    private double SDR;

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

    public Integer getWeldNumber() {
        return weldNumber;
    }

    public void setWeldNumber(Integer weldNumber) {
        this.weldNumber = weldNumber;
    }

    public void setMaterial(Material material)
    {
        this.material = material;
    }

    public Material getMaterial()
    {
        return material;
    }

    public void setIsCustomPipe(boolean isCustomPipe)
    {
        this.customPipe = isCustomPipe;
    }

    public boolean getIsCustomPipe()
    {
        return this.customPipe;
    }

    public void setSize(int size)
    {
        this.size = size;
    }

    public int getSize()
    {
        return this.size;
    }

    public void setSDR(double sdr)
    {
        this.SDR = sdr;
    }

    public double getSDR()
    {
        return this.SDR;
    }

    /**
     * Only the serial number ("") and weld number (null) are set here. material and machineBDIUUID
     * stay null, size is 0, SDR is 0.0 and customPipe is false.
     */
    public PipeDetails() {
        this.machineSerialNumber = "";
        this.weldNumber = null;
    }

    /**
     * Calls this() first so the weld number starts as null. isCustom is unboxed, so null throws
     * NullPointerException. machineBDIUUID is not set here and remains null.
     */
    public PipeDetails(String machineSerial, Material material, Boolean isCustom, int size, double sdr) {
        this();
        this.machineSerialNumber = machineSerial;
        this.material = material;
        this.customPipe = isCustom;
        this.size = size;
        this.SDR = sdr;
    }
}
