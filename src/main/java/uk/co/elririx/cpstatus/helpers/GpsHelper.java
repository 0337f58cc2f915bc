/*
 * Keeps one shared location listener for the app: start checks location permissions, fetches the
 * system LocationManager and can register this object for updates from both the network and GPS
 * providers. Each fix is stored in currentLocation and the delegate is told through
 * locationUpdated, while providers being switched on or off reach it through providerUpdated.
 * Callers read state through hasLocation, getCurrentLocation, isGpsEnabled and hasGpsPermission,
 * and stop unregisters the listener and drops the manager.
 */
package uk.co.elririx.cpstatus.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

public class GpsHelper implements LocationListener {

    LocationManager locationManager = null;
    boolean permission = false;
    Location currentLocation = null;

    GpsLocationUpdated delegate;

    /**
     * Created lazily by getInstance, so every caller shares the same permission flag, manager,
     * last fix and delegate.
     */
    static GpsHelper instance = null;
    protected GpsHelper() {
    }
    public static GpsHelper getInstance() {
        if(instance == null) {
            instance = new GpsHelper();
        }
        return instance;
    }

    public void start(Context context, boolean startUpdates) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        // Both permissions must be granted; with either one missing no manager is fetched and no
        // updates are requested.
        permission = fine && coarse;

        if(permission) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if(startUpdates) {
                // Both providers report every 1000 ms with no minimum distance into the same
                // onLocationChanged, so currentLocation holds whichever fix arrived last.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            }
        }
    }

    public void stop() {
        if(locationManager != null) {
            locationManager.removeUpdates(this);
            // Clearing the manager makes isGpsEnabled return false until start runs again;
            // currentLocation is kept, so hasLocation can stay true after stopping.
            locationManager = null;
        }
    }

    public void setDelegate(GpsLocationUpdated delegate) {
        if(delegate != null) {
            this.delegate = delegate;
            // Called at once so a new delegate can read the current state without waiting for the
            // next fix; passing null leaves the old delegate in place.
            delegate.locationUpdated();
        }
    }

    public boolean hasLocation() {
        return currentLocation != null;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public boolean isGpsEnabled() {
        if(locationManager != null) {
            List<String> providers = locationManager.getProviders(true);
            for(String provider : providers) {
                if(provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasGpsPermission() {
        return permission;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        currentLocation = location;
        if(delegate != null) {
            delegate.locationUpdated();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if(delegate != null) {
            delegate.providerUpdated();
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        if(delegate != null) {
            delegate.providerUpdated();
        }
    }

    public interface GpsLocationUpdated {
        void locationUpdated();
        void providerUpdated();
    }
}
