package com.dalrelor.bdi.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plain holder, not Serializable, for a bead's number, final status, upload status and failure
 * codes.
 */
public class BeadInfo {
    /**
     * Package-private fields, so classes in this package can bypass the accessors.
     */
    UUID beadUUID;

    /***
     * Get the Bead UUID
     * @return
     */
    public UUID getBeadUUID(){
        return beadUUID;
    }

    /***
     * Set the Bead UUID
     * @param uuid
     */
    public void setBeadUUID(UUID uuid){
        beadUUID = uuid;
    }

    int beadNumber;

    /***
     * Get the Bead Number
     * @return
     */
    public int getBeadNumber(){
        return beadNumber;
    }

    /***
     * Set the Bead Number
     * @param beadNum
     */
    public void setBeadNumber(int beadNum){
        beadNumber = beadNum;
    }

    BDIResponseCode beadStatus;

    /***
     * Gets the final Bead Status
     * @return
     */
    public BDIResponseCode getBeadStatus(){
        return beadStatus;
    }

    /***
     * Sets the final Bead Status
     * @param status
     */
    public void setBeadStatus(BDIResponseCode status){
        beadStatus = status;
    }

    BDIResponseCode uploadStatus;

    /***
     * Gets the Upload Status
     * @return
     */
    public BDIResponseCode getUploadStatus(){
        return uploadStatus;
    }

    /***
     * Sets the Upload Status
     * @param status
     */
    public void setUploadStatus(BDIResponseCode status){
        uploadStatus = status;
    }

    /**
     * Created once and never replaced; codes are kept in the order added, duplicates included.
     */
    private final List<BDIResponseCode> failureStatuses = new ArrayList<>();

    public List<BDIResponseCode> getFailureStatuses() { return failureStatuses; }

    public void addFailureStatus(final BDIResponseCode statusCode) { failureStatuses.add(statusCode); }
}
