/*
 * Serializable record of a photo: UUID, type, date, file path and pulse count. Every field except
 * pulseCount can be replaced through a setter.
 */
package com.dalrelor.bdi.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Photo implements Serializable {

    private static final long serialVersionUID = 4014835879434128526L;
    private UUID uuid;
    private PhotoType photoType;
    private Date photoDate;
    private String path;
    /**
     * Final and set only by the constructor, so it cannot change after creation.
     */
    private final int pulseCount;

    public UUID getUUID() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public PhotoType getPhotoType() {
        return photoType;
    }

    public void setPhotoType(PhotoType photoType) {
        this.photoType = photoType;
    }

    public Date getPhotoDate() {
        return photoDate;
    }

    public void setPhotoDate(Date photoDate) {
        this.photoDate = photoDate;
    }
    
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * Arguments are stored as given, without null checks.
     */
    public Photo(UUID uuid, PhotoType photoType, int pulseCount, Date photoDate, String path) {
    	this.uuid = uuid;
    	this.photoType = photoType;
    	this.pulseCount = pulseCount;
    	this.photoDate = photoDate;
    	this.path = path;
    }

    /**
     * Declaration order fixes the ordinals and the order returned by values(): Before is 0, After
     * is 1, During is 2.
     */
    public enum PhotoType {
        Before, After, During
    }

}
