/*
 * Forwards calls to a LocationService reference held by the ServiceManager base, which may be
 * null. When it is null, updateLocation and stopService do nothing and the getters return null or
 * false.
 */
package com.dalrelor.bdi;

import android.content.Context;
import android.location.Location;
import android.util.Log;

/**
 * Convenience class for easier access to LocationService
 */
public class LocationServiceManager extends ServiceManager<LocationService> {
    private static final String TAG = LocationServiceManager.class.getSimpleName();
    private String getLogTAG(){
        return TAG;
    }

    public LocationServiceManager(Context context, LocationService service) {
        super(context, service);
    }
    
    @Override
    public void stopService() {
        if (service != null) {
            Log.d(getLogTAG(), "Stopping service");
            service.stopService();
        }
    }

    public void updateLocation() {
        if (service != null)
            service.updateLocation();
    }

    public Location getLocationData() {
        if (service != null)
            return service.getLocationData();
        return null;
    }

    /**
     * False both when no service is set and when the service has not passed its checks yet.
     */
    public boolean didRequestLocation() {
        if (service != null)
            return service.didRequestLocation();

        return false;
    }
}
