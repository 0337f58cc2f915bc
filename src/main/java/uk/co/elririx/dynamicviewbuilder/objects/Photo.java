/*
 * Serializable record of a photo with a UUID, a date and two path strings, each changeable through
 * a setter. GalleryPhoto reads only the UUID and the full path.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class Photo implements Serializable {
    /**
     * The fixed id keeps serialized instances readable as long as later field changes stay
     * compatible with Java serialization.
     */
    private static final long serialVersionUID = 4014835879434128526L;
    private UUID uuid;
    /**
     * The same Date object is shared with callers through the getter and setter, so changing it
     * outside changes this photo's date.
     */
    private Date photoDate;
    private String path;
    private String fullPath;

    public UUID getUUID() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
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

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public Photo(UUID uuid, Date photoDate, String path, String fullPath) {
        this.uuid = uuid;
        this.photoDate = photoDate;
        this.path = path;
        this.fullPath = fullPath;
    }
}
