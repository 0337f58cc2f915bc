/*
 * Gathers identifying details about the app build and the device into a DeviceInfo: version name,
 * build hash, hardware serial or Android ID, maker, model, OS release and timezone offset.
 */
package com.dalrelor.bdi.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.dalrelor.bdi.BuildConfig;
import com.dalrelor.bdi.objects.DeviceInfo;

public class DeviceInfoHelper
{
    public static DeviceInfo getDeviceInfo(Context appContext)
    {
        // The platform name is the fixed string Android, and the offset is the one in effect at
        // call time, in milliseconds.
        return new DeviceInfo(
                "Android",
                DeviceInfoHelper.getAppVersion(appContext),
                DeviceInfoHelper.getAppVersionBuild(),
                DeviceInfoHelper.getDeviceID(appContext),
                Build.MANUFACTURER,
                Build.MODEL,
                Build.VERSION.RELEASE,
                DateHelper.getCurrentTimezoneOffset());

    }


    /**
     * The context is not used.
     */
    public static String getAppVersion(Context appContext)
    {
        return BuildConfig.VERSION_NAME;
    }


    /**
     * Returns the build hash from the generated BuildConfig, fixed at compile time.
     */
    public static String getAppVersionBuild()
    {
        return BuildConfig.BUILD_HASH;
    }


    private static String getDeviceID(Context appContext)
    {
        // Fall back to the Android ID when no hardware serial is available
        String serial = Build.SERIAL;
        if (serial.length() == 0 || serial.equals(Build.UNKNOWN))
            serial = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        return serial;
    }
}
