/*
 * Serializable bean describing a unit's hardware: its names and ids, bead count, firmware version
 * and type, two per-revolution integers and a lockdown flag. The no-argument constructor leaves
 * every field at its default, and the full constructor chains to it before assigning each value in
 * turn. Getters and setters read and write the fields directly, with no validation or copying.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;

public class BDIHardwareInformation implements Serializable {
    /**
     * Package-private rather than private; Java serialization reads a static final long
     * serialVersionUID whatever its access modifier.
     */
    static final long serialVersionUID = 8209305024013655334L;

    private String unitName;
    private String BDIID;
    private String assetNo;
    /**
     * Boxed Long, so it is null until set, while the int fields start at 0 and the boolean at
     * false.
     */
    private Long beadCount;
    private String firmwareVersion;
    private String firmwareType;
    private int mmPerRev;
    private int countsPerRev;
    private boolean allowLockdown;

    public BDIHardwareInformation() {
        super();
    }

    public BDIHardwareInformation(String unitName
            , String BDIID
            , String assetNo
            , Long beadCount
            , String firmwareVersion
            , String firmwareType
            , int mmPerRev
            , int countsPerRev
            , boolean allowLockdown) {
        // Runs the empty constructor first; nothing is set there, so every field ends up with the
        // value passed in.
        this();
        this.unitName = unitName;
        this.BDIID = BDIID;
        this.assetNo = assetNo;
        this.beadCount = beadCount;
        this.firmwareVersion = firmwareVersion;
        this.firmwareType = firmwareType;
        this.mmPerRev = mmPerRev;
        this.countsPerRev = countsPerRev;
        this.allowLockdown = allowLockdown;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getBDIID() {
        return BDIID;
    }

    public void setBDIID(String BDIID) {
        this.BDIID = BDIID;
    }

    public String getAssetNo() {
        return assetNo;
    }

    public void setAssetNo(String assetNo) {
        this.assetNo = assetNo;
    }

    public Long getBeadCount() {
        return beadCount;
    }

    public void setBeadCount(Long beadCount) {
        this.beadCount = beadCount;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareType() {
        return firmwareType;
    }

    public void setFirmwareType(String firmwareType) {
        this.firmwareType = firmwareType;
    }

    public int getMmPerRev() {
        return mmPerRev;
    }

    public void setMmPerRev(int mmPerRev) {
        this.mmPerRev = mmPerRev;
    }

    public int getCountsPerRev() {
        return countsPerRev;
    }

    public void setCountsPerRev(int countsPerRev) {
        this.countsPerRev = countsPerRev;
    }

    public boolean getAllowLockdown() {
        return allowLockdown;
    }

    public void setAllowLockdown(boolean allowLockdown) {
        this.allowLockdown = allowLockdown;
    }

}
