/*
 * Reads and writes app settings in the shared-preferences file named by Common.PREFS_NAME. Every
 * getter supplies a default, so a fresh install works before anything is saved. Version strings
 * and dates are stored directly. Job details, bead parameters and custom welding standards go
 * through the date-formatting Gson as JSON, so each getter and setter pair must use the same Gson.
 * Setters use apply, which updates the in-memory values at once and writes to disk in the
 * background.
 */
package com.dalrelor.bdi.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrelor.bdi.helpers.GsonProvider;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.Common;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.objects.Version;
import com.dalrelor.bdi.weldingstandards.Custom;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * App settings, kept in the same prefs file as the install id. Objects are stored as JSON.
 */
public class Preferences {

    /**
     * Key names in the prefs file; renaming one leaves the value stored under the old name unread.
     */
    private static final String
            LATEST_UPGRADE_VERSION_CHECK_COMPLETED = "LatestUpgradeVersionCheckCompleted",
            WELDER_LAST_CHECKED = "WelderLastChecked",
            LAST_JOB_DETAILS = "LastJobDetails",
            LAST_BEAD_PARAMETERS = "LastBeadParameters",
            CUSTOM_WELDING_STANDARDS = "CustomWeldingStandards";

    /**
     * MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getInstallationId(Context context) {
        return Common.getInstallID(context);
    }

    /**
     * "0.0.0" until the first upgrade check completes.
     */
    public static Version getLatestUpgradeVersionCheckCompleted(Context context) {
        return new Version(getPrefs(context).getString(LATEST_UPGRADE_VERSION_CHECK_COMPLETED, "0.0.0"));
    }

    public static void setLatestUpgradeVersionCheckCompleted(Context context, Version version) {
        // Stored as Version.toString, so that text must be accepted by the Version constructor
        // when read back.
        getPrefs(context).edit().putString(LATEST_UPGRADE_VERSION_CHECK_COMPLETED, version.toString()).apply();
    }

    /**
     * The epoch until the first welder refresh, so a refresh is due at once.
     */
    public static Date getWelderLastChecked(Context context) {
        return new Date(getPrefs(context).getLong(WELDER_LAST_CHECKED, 0));
    }

    public static void setWelderLastChecked(Context context, Date date) {
        // Stored as milliseconds since the epoch; getWelderLastChecked rebuilds the Date from
        // them.
        getPrefs(context).edit().putLong(WELDER_LAST_CHECKED, date.getTime()).apply();
    }

    public static JobDetails getLastJobDetails(Context context) {
        // With nothing stored the JSON is null and Gson returns null, so callers get null until
        // setLastJobDetails is first called.
        return GsonProvider.DateFormattedGson().fromJson(getPrefs(context).getString(LAST_JOB_DETAILS, null), JobDetails.class);
    }

    public static void setLastJobDetails(Context context, JobDetails jobDetails) {
        getPrefs(context).edit().putString(LAST_JOB_DETAILS, GsonProvider.DateFormattedGson().toJson(jobDetails)).apply();
    }

    public static BeadParameters getLastBeadParameters(Context context) {
        // Null until the first setLastBeadParameters, as with job details.
        return GsonProvider.DateFormattedGson().fromJson(getPrefs(context).getString(LAST_BEAD_PARAMETERS, null), BeadParameters.class);
    }

    public static void setLastBeadParameters(Context context, BeadParameters beadParameters) {
        getPrefs(context).edit().putString(LAST_BEAD_PARAMETERS, GsonProvider.DateFormattedGson().toJson(beadParameters)).apply();
    }

    /**
     * A new, mutable list each call; empty when none are stored.
     */
    public static List<Custom> getCustomWeldingStandards(Context context) {
        // The TypeToken keeps the element type through erasure, so Gson builds Custom objects
        // rather than maps.
        List<Custom> weldingStandards = GsonProvider.DateFormattedGson().fromJson(getPrefs(context).getString(CUSTOM_WELDING_STANDARDS, null),
                new TypeToken<ArrayList<Custom>>() {}.getType());
        return weldingStandards == null ? new ArrayList<Custom>() : weldingStandards;
    }

    public static void setCustomWeldingStandards(Context context, List<Custom> weldingStandards) {
        // A null list is stored as the JSON text null, which reads back as null and so as an empty
        // list.
        getPrefs(context).edit().putString(CUSTOM_WELDING_STANDARDS, GsonProvider.DateFormattedGson().toJson(weldingStandards)).apply();
    }
}
