package com.dalrelor.bdi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.logic.BluetoothManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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

	/** The app's link to the unit at this address, made as SelectBluetoothDeviceFragment makes it. */
	public static BDIManager connect(String address) throws Exception {
		final BluetoothManager bluetoothManager = new BluetoothManager(RuntimeEnvironment.getApplication(), null);
		final CompletableFuture<BDIManager> connected = new CompletableFuture<>();
		bluetoothManager.connect(address, new BluetoothManager.ConnectionResultCallback() {
			@Override
			public void onConnected() { connected.complete(new BDIManager(bluetoothManager)); }

			@Override
			public void onConnectionError() { connected.completeExceptionally(new AssertionError("connection error")); }
		});
		return connected.get(5, TimeUnit.SECONDS);
	}

	/** MainActivity started with the given intent, the location known, its service bound and a camera app installed. */
	public static ActivityController<MainActivity> startMain(Intent intent) {
		BDIApplication app = app();
		// Each test is a new process on the phone: FileProvider's static cache of roots starts empty.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
		ShadowLocationServices.setLocation(53.4808, -2.2426, 8f, System.currentTimeMillis());
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
		idle();
		return main;
	}

	/** The camera app's part: a real 32 x 24 JPEG written to the uri that the request gave, then RESULT_OK. */
	public static void takePhoto(Activity activity, Intent capture) throws IOException {
		try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", out);
		}
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		idle();
	}

	/** Lets the app's threads and the main looper run until the condition holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The latest dialog once it shows the text (its title, message or a button). */
	public static AlertDialog awaitDialog(String text) {
		waitFor(text, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && shownTexts(dialog.getWindow().getDecorView()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The showing alert dialog with this title or message, latest first, or null. */
	public static AlertDialog dialog(String titleOrMessage) {
		List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
		Collections.reverse(dialogs);
		for (Dialog dialog : dialogs) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
				if (titleOrMessage.equals(String.valueOf(shadow.getTitle())) || titleOrMessage.equals(String.valueOf(shadow.getMessage())))
					return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** The alert dialog with this title or message, once it shows. */
	public static AlertDialog waitForDialog(String titleOrMessage) {
		waitFor(titleOrMessage, () -> dialog(titleOrMessage) != null);
		return dialog(titleOrMessage);
	}

	/** The texts shown under the view, one a line. */
	public static String shownTexts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView)
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(shownTexts(((ViewGroup) view).getChildAt(i)));
		return texts.toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
