package com.dalrelor.bdi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BdiUnit;
import stubs.ShadowLocationServices;
import stubs.StubServer;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.managers.WelderManager;

// The host's part for the job tests: the stand-ins running, a welder stored and signed in from the server
// stand-in, the location service bound as Android binds it, and MainActivity started as LoginLauncher starts it.
public final class AppRun {
	public static final String LOCAL_PASSWORD = "2468";

	private AppRun() {}

	public static BDIApplication app() {
		return (BDIApplication) RuntimeEnvironment.getApplication();
	}

	/** Downloads the welder as Add welder does, stores it with the local password and signs it in on its first profile. */
	public static WelderManager.Welder signIn(String username, String serverPassword) throws Exception {
		StubServer.start();
		LoginLauncher launcher = Robolectric.buildActivity(LoginLauncher.class).create().get();
		LoginManager.getInstance().setDelegate(launcher);
		WelderManager welderManager = WelderManager.getInstance();
		WelderManager.Welder welder = welderManager.DownloadWelder(launcher.getDefaultServer(), username, serverPassword);
		welder.Password = LOCAL_PASSWORD;
		welderManager.SaveWelder(welder);
		welderManager.setWelder(welder);
		welderManager.setProfile(welder.Profiles[0]);
		return welder;
	}

	/** A unit with firmware 2.4.1.0, paired to the phone's adapter. */
	public static BdiUnit pairUnit() {
		BdiUnit unit = new BdiUnit("BDI-0001", "00:11:22:AA:BB:CC");
		unit.fwVersion = "2.4.1.0";
		unit.fwType = "2";
		unit.machineId = "M-100";
		unit.serial = "SN100";
		return BdiUnit.pair(unit);
	}

	/** MainActivity started with the given intent, the location known and its service bound. */
	public static ActivityController<MainActivity> startMain(Intent intent) {
		BDIApplication app = app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
		ShadowLocationServices.setLocation(53.4808, -2.2426, 8f, System.currentTimeMillis());
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
		idle();
		return main;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
