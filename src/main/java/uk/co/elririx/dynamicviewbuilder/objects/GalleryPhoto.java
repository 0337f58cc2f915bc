/*
 * Pairs a UUID with a path. It is built from a Photo by taking the photo's UUID and full path, not
 * its relative path.
 */
package uk.co.elririx.dynamicviewbuilder.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GalleryPhoto {
    private UUID uuid;
    private String path;

    public GalleryPhoto(UUID uuid, String path) {
        this.uuid = uuid;
        this.path = path;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * A null photo maps to null.
     */
    public static GalleryPhoto toGalleryPhoto(Photo photo) {
        if (photo == null) {
            return null;
        }
        return new GalleryPhoto(photo.getUUID(), photo.getFullPath());
    }

    /**
     * A null list gives null, and an empty list gives a new empty list. Each element is converted
     * in order, and null elements become null entries, so the result has the input's size.
     */
    public static List<GalleryPhoto> toGalleryPhotos(List<Photo> photos) {
        if (photos == null) {
            return null;
        }
        List<GalleryPhoto> galleryPhotos = new ArrayList<>();
        for (Photo photo : photos) {
            galleryPhotos.add(toGalleryPhoto(photo));
        }
        return galleryPhotos;
    }
}
