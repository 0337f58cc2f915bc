/*
 * Shared app constants and helpers: the app identity, image quality and size limits, the
 * preference file name and storage folder names. The folder helpers resolve under the app's
 * internal files directory, and getInstallID keeps a per-install random id in the shared
 * preferences file, creating it on first use. getLoginNetTracker builds a tracker from that id and
 * the build's version name, and its private subclass adds the app id to each URL it produces. The
 * log helpers write debug-level messages through Android's Log.
 */
package com.dalrelor.bdi.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalrelor.bdi.BuildConfig;

import java.io.File;

import uk.co.elririx.cphelpers.objects.AppIds;
import uk.co.elririx.cphelpers.objects.NetTracker;
import uk.co.elririx.cphelpers.objects.RandomString;

public class Common {

    public static final AppIds AppId = AppIds.BDI_APP;

    public static final String
            APP_NAME = "BDI";

    public final static int
            imageQuality = 70,
            maxImageWidth = 1280,
            maxImageHeight = 720;

    public static final String PREFS_NAME = "BlueTorquePrefs";

    public static final String DIR_UPLOAD = "uploads",
            DIR_PENDING = "pending",
            DIR_WELDER = "welders";

    /**
     * Internal app storage from Context.getFilesDir; the welder and upload helpers build their
     * folders beneath it.
     */
    public static File getRoot(Context context) {
        return context.getFilesDir();
    }

    /**
     * mkdirs creates the folder and any missing parents when absent, so callers receive the same
     * path whether or not it existed before.
     */
    public static File getWelderRoot(Context context) {
        File root = new File(getRoot(context), DIR_WELDER);
        root.mkdirs();
        return root;
    }

    public static File getUploadRoot(Context context) {
        File root = new File(getRoot(context), DIR_UPLOAD);
        root.mkdirs();
        return root;
    }

    /**
     * Reads the stored id, treating an empty string as missing, so first use generates, saves and
     * then re-reads it.
     */
    public static String getInstallID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = settings.getString("InstallID", "");

        if (value.length() > 0) {
            return value;
        }
        else {
            SharedPreferences.Editor editor = settings.edit();
            // Ten-character id from RandomString.
            value = new RandomString(10).nextString();

            editor.putString("InstallID", value);
            // commit writes synchronously, so the recursive call below finds the value just stored
            // and returns through the first branch.
            editor.commit();
            return getInstallID(context);
        }

    }

    public static NetTracker getLoginNetTracker(Context context) {
        // Passes an empty version and the version name as the build number.
        return new AppNetTracker(getInstallID(context), Common.APP_NAME, "", BuildConfig.VERSION_NAME);
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.format("log: %s", message));
    }

    public static void logError(final String tag, final String message, final Throwable exception) {
        // A null exception shows as the text null; for example, logError("Tag", "Upload", null)
        // logs "log: Upload: null".
        log(tag, message + ": " + (exception == null ? "null" : exception.getMessage()));
    }

    private static class AppNetTracker extends NetTracker {
        public AppNetTracker(String installID, String appID, String version, String buildNumber) {
            super(installID, appID, version, buildNumber);
        }

        /**
         * Appends &appid= and the AppIds id to whatever the base tracker produced for the URL.
         */
        @Override
        public String appendToUrl(String url) {
            String tracker = super.appendToUrl(url);
            tracker += "&appid=" + AppId.getId();
            return tracker;
        }
    }
}
