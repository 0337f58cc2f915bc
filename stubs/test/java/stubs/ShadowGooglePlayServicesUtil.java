/*
 * Stand-in for the availability check of Google Play services (play-services-base): a Robolectric
 * shadow of com.google.android.gms.common.GooglePlayServicesUtil. Robolectric has no Play services
 * package, so the real check reports it missing; with ShadowLocationServices standing in for the
 * fused location provider, the services are there, and isGooglePlayServicesAvailable answers
 * SUCCESS. Installed for every run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
