package com.dalrelor.bdi.objects;

/**
 * A bead photo shown in the app's gallery: the library's photo with a title and a description.
 */
public class GalleryPhoto extends uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto {
    private final String title;
    private final String desc;

    public GalleryPhoto(String path, String title, String desc) {
        super(null, path);
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
