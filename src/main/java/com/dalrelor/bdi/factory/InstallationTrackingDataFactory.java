package com.dalrelor.bdi.factory;

import android.content.Context;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.helpers.DateHelper;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.Version;

import java.util.UUID;

public class InstallationTrackingDataFactory
{
    /**
     * Pairs the stored installation id with the given welder reference, plus the app version, the
     * build and the timezone offset in milliseconds read at call time.
     */
    public static InstallationTrackingData getInstallationTrackingData(Context appContext, UUID welderReference)
    {
        return new InstallationTrackingData(
                Preferences.getInstallationId(appContext),
                welderReference,
                new Version(DeviceInfoHelper.getAppVersion(appContext)),
                DeviceInfoHelper.getAppVersionBuild(),
                DateHelper.getCurrentTimezoneOffset());
    }
}
