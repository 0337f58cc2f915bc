/*
 * Keeps a cached device location from the fused location provider for clients that bind to this
 * service. updateLocation checks permission and a freshness rule, then asks for a last known fix
 * no older than 5 s. If none is available, it starts live updates every 3 s, and the callback
 * removes them after the first non-null fix. Clients read the cached fix through getters that
 * return an empty string or -1 when nothing is cached. The static client count is changed on bind,
 * unbind and rebind, and is used only in log messages.
 */
package com.dalrelor.bdi;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.Date;

public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();
    private String getLogTAG(){
        return TAG;
    }

    private final IBinder mBinder = new LocationServiceBinder();
    /**
     * Static, so it is shared by every instance of the service. Incremented on bind and rebind,
     * decremented on unbind.
     */
    private static int numBoundClients;

    /**
     * Provides clients with access to the service.
     */
    public class LocationServiceBinder extends ServiceBinder<LocationService> {
        @Override
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }
    }

    private static final int LOCATION_UPDATE_INTERVAL = 5000;
    private FusedLocationProviderClient fusedLocationClient;
    private Location lastLocation;
    /**
     * Stores the first non-null fix and unregisters itself, so each startLocationUpdates yields at
     * most one live fix.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Location recentLocation = locationResult.getLastLocation();
            if (recentLocation != null) {
                lastLocation = recentLocation;
                fusedLocationClient.removeLocationUpdates(this);
            }
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {

        }
    };
    /**
     * Set once updateLocation passes both checks, before any result arrives. It is never cleared
     * in this class.
     */
    private boolean hasRequestedLocation = false;

    @Override
    public void onCreate() {
        Log.v(getLogTAG(), "Location service created");
        super.onCreate();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(getLogTAG(), "Location service starting");
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(getLogTAG(), String.format("Location service binding, now %d clients", numBoundClients+1));
        numBoundClients++;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(getLogTAG(), String.format("Location service unbinding, now %d clients", numBoundClients-1));
        numBoundClients--;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(getLogTAG(), String.format("Location service rebinding, now %d clients", numBoundClients+1));
        numBoundClients++;
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        Log.v(getLogTAG(), "Location service destroyed");
        // Live updates still waiting for their first fix end with the service.
        fusedLocationClient.removeLocationUpdates(callback);
        super.onDestroy();
    }


    /**
     * Shuts down this service
     */
    public void stopService() {
        // Stops the service only when no clients remain bound.
        stopSelf();
    }

    public void updateLocation() {
        // Either fine or coarse permission is enough. Without both, the call returns and leaves
        // the cached fix as it was.
        if (ContextCompat.checkSelfPermission(LocationService.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(LocationService.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }

        if (!shouldUpdateLocation())
            return;

        // A cached fix older than LOCATION_UPDATE_INTERVAL (5000 ms) is not returned. The task
        // then yields null, which starts live updates.
        LastLocationRequest request = new LastLocationRequest.Builder()
                .setMaxUpdateAgeMillis(LOCATION_UPDATE_INTERVAL)
                .build();

        this.hasRequestedLocation = true;

        Task<Location> task = fusedLocationClient.getLastLocation(request);

        // Only a success listener is attached, so a failed task leaves the cached fix unchanged. A
        // null result starts live updates instead of clearing it.
        task.addOnSuccessListener(location -> {
            if (location == null)
                startLocationUpdates();
            else
                lastLocation = location;
        });
    }

    public Location getLocationData() {
        return  lastLocation;
    }

    public String getLongitudeString() {
        // Returns the empty string when no fix is cached or reading it throws.
        String longString = "";
        try {
            Location location = getLocationData();
            if (location == null)
                return longString;

            double longitude = location.getLongitude();
            longString = String.valueOf(longitude);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return longString;
    }

    public String getLatitudeString() {
        String latString = "";
        try {
            Location location = getLocationData();
            if (location == null)
                return latString;

            double latitude = location.getLatitude();
            latString = String.valueOf(latitude);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return latString;
    }

    public int getAccuracy() {
        // -1 means no fix. The cast truncates, so an accuracy of 12.7 m gives 12.
        int accuracy = -1;
        try {
            Location location = getLocationData();
            if (location == null)
                return accuracy;

            accuracy = (int) location.getAccuracy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return accuracy;
    }

    public boolean didRequestLocation() {
        return hasRequestedLocation;
    }

    /**
     * Refreshes when there is no fix or it lacks accuracy. It skips only when accuracy is under 50
     * m and the fix is under 30 s old, measured against wall-clock time. For example, 20 m and 10
     * s old gives false, while 80 m and 10 s, or 20 m and 45 s, gives true.
     */
    private boolean shouldUpdateLocation() {
        if (lastLocation == null || !lastLocation.hasAccuracy())
            return true;

        if (lastLocation.getAccuracy() < 50) {
            Date now = new Date();
            long ageMS = now.getTime() - lastLocation.getTime();

            if (ageMS < 30000) {
                Log.v(getLogTAG(), "Not updating location as last update was under 30 seconds ago");
                return false;
            }
        }

        return true;
    }

    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(LocationService.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(LocationService.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission granted
            return;
        }

        // Asks for a fix every 3000 ms, delivered on the main looper; the callback ends these
        // after the first fix.
        LocationRequest request = new LocationRequest.Builder(3000).build();
        fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }
}
