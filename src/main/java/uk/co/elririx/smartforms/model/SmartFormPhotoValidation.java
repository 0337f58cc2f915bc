/*
 * Reads photo-count limits from a question's validation text, accepting JSON or a bare integer and
 * falling back to defaults. buildJson writes the JSON form that getValidation reads back.
 */
package uk.co.elririx.smartforms.model;

import com.google.gson.Gson;

/**
 * Minimum and maximum number of photos allowed for a photo question.
 */
public class SmartFormPhotoValidation {

    static final int DEFAULT_MAX_PHOTOS = 4;

    private int minimumPhotos;
    private int maximumPhotos;

    private SmartFormPhotoValidation() {
        this.minimumPhotos = 0;
        this.maximumPhotos = DEFAULT_MAX_PHOTOS;
    }

    private SmartFormPhotoValidation(int minimumPhotos, int maximumPhotos) {
        this.minimumPhotos = minimumPhotos;
        this.maximumPhotos = maximumPhotos;
    }

    public static SmartFormPhotoValidation getValidation(String validationJson) {
        // Null text yields the defaults of minimum 0 and maximum 4.
        if(validationJson == null) return new SmartFormPhotoValidation();

        try {
            Gson gson = new Gson();

            // The JSON keys match the field names minimumPhotos and maximumPhotos.
            return gson.fromJson(validationJson, SmartFormPhotoValidation.class);
        }
        catch (Exception ex) {
            // fall back to a plain integer holding the minimum number of photos
            try {
                int value = Integer.parseInt(validationJson);

                // A bare integer sets the minimum and allows four more, so "2" gives minimum 2 and
                // maximum 6.
                return new SmartFormPhotoValidation(value, (value + 4));
            }
            catch (Exception ex2) {
                // Text that is neither JSON nor an integer gets the defaults.
                return new SmartFormPhotoValidation();
            }
        }

    }

    public static String buildJson(int minimumPhotos, int maximumPhotos) {
        SmartFormPhotoValidation validation = new SmartFormPhotoValidation(minimumPhotos, maximumPhotos);

        Gson gson = new Gson();

        return gson.toJson(validation);
    }

    public int getMinimumPhotos() {
        return minimumPhotos;
    }

    public int getMaximumPhotos() {
        return maximumPhotos;
    }

}
