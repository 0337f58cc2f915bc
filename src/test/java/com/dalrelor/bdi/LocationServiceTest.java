package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowLocationServices;

// The location job: LocationService, started and bound as a screen of the app binds it, takes the
// fused provider's fix, and the app reads it back.
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
	private BDIApplication app;

	@Before
	public void bindLocationService() {
		app = (BDIApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Android's part: it creates the service and hands its binder to the app's bindService.
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		app.activityBound();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateLocationTakesTheFusedFix() {
		ShadowLocationServices.setLocation(53.4808, -2.2426, 12.7f, System.currentTimeMillis());

		app.updateLocation();
		shadowOf(Looper.getMainLooper()).idle();

		Location location = app.getLocationData();
		assertEquals(53.4808, location.getLatitude(), 0);
		assertEquals(-2.2426, location.getLongitude(), 0);
		assertEquals(12, app.getLocationService().service.getAccuracy());
	}

	@Test
	public void aStaleLastFixFallsBackToOneLiveUpdate() {
		ShadowLocationServices.setLocation(53.4808, -2.2426, 12.7f, System.currentTimeMillis() - 60000);

		app.updateLocation();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowLocationServices.setLocation(51.5072, -0.1276, 5f, System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(53.4808, app.getLocationData().getLatitude(), 0);
	}

	// Stopped before its connection arrives, a service manager still gives up the binding it asked for.
	@Test
	public void aServiceStoppedBeforeItsConnectionIsUnbound() {
		ServiceManager<LocationService> manager = new ServiceManager<>(app, new LocationService());
		manager.startService();
		manager.stopService();

		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
