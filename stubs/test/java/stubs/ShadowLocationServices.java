/*
 * Stand-in for Google Play services' fused location provider (play-services-location): a
 * Robolectric shadow of com.google.android.gms.location.LocationServices whose
 * getFusedLocationProviderClient gives a client serving the location that the run sets with
 * setLocation (lat, lon, accuracy, time), and none before that. getLastLocation(LastLocationRequest)
 * answers it, or null when it is older than the request's max update age; requestLocationUpdates
 * delivers it to the callback on the given looper, then each new one set, until
 * removeLocationUpdates. Setting a location also turns on the device's GPS and network providers,
 * which the app checks before a screen goes on. Only the members that LocationService calls. Used
 * through src/test/resources/robolectric.properties.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LocationServices.class)
public class ShadowLocationServices {
    private static Location location;
    private static final Map<LocationCallback, Looper> callbacks = new LinkedHashMap<>();

    /** The device's fix from now on: what the fused provider answers and delivers. */
    public static void setLocation(double latitude, double longitude, float accuracy, long time) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        location = fix;

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowManager = shadowOf(manager);
        shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        for (Map.Entry<LocationCallback, Looper> entry : new ArrayList<>(callbacks.entrySet()))
            deliver(entry.getKey(), entry.getValue());
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, ShadowLocationServices::call);
    }

    private static Object call(Object client, Method method, Object[] args) {
        switch (method.getName()) {
            case "getLastLocation":
                long maxAge = ((LastLocationRequest) args[0]).getMaxUpdateAgeMillis();
                boolean fresh = location != null && System.currentTimeMillis() - location.getTime() <= maxAge;
                return Tasks.forResult(fresh ? new Location(location) : null);
            case "requestLocationUpdates":
                callbacks.put((LocationCallback) args[1], (Looper) args[2]);
                deliver((LocationCallback) args[1], (Looper) args[2]);
                return Tasks.forResult(null);
            case "removeLocationUpdates":
                callbacks.remove(args[0]);
                return Tasks.forResult(null);
            case "equals":
                return client == args[0];
            case "hashCode":
                return System.identityHashCode(client);
            case "toString":
                return "FusedLocationProviderClient stand-in";
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static void deliver(LocationCallback callback, Looper looper) {
        if (location == null)
            return;
        Location fix = new Location(location);
        new Handler(looper).post(() -> {
            if (callbacks.containsKey(callback))
                callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        });
    }

    @Resetter
    public static void reset() {
        location = null;
        callbacks.clear();
    }
}
