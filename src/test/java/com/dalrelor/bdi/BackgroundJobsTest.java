package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.logic.StatusManager;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.Photo;
import com.dalrelor.bdi.objects.SuppliedParameters;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import stubs.BdiUnit;
import stubs.StubServer;
import uk.co.elririx.cplogin.managers.WelderManager;

// The background jobs as the running app starts them (notes/jobs.md 35 to 39, 41 and 42): MainActivity started
// as LoginLauncher starts it, against the server, unit and location stand-ins.
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	private final BDIApplication app = AppRun.app();
	private ActivityController<MainActivity> main;
	private ServiceController<UploadService> upload;
	private BdiUnit unit;

	@After
	public void stopTheApp() {
		if (upload != null)
			upload.destroy();
		if (main != null && !main.get().isDestroyed())
			main.pause().stop().destroy();
	}

	// Job 35: each resume holds the screen on a blocking dialog until storage, GPS and network location are on;
	// only then is the upload service started.
	@Test
	public void resumeChecksHoldTheScreenUntilStorageAndLocationAreOn() throws Exception {
		AppRun.signIn("mjones", "Bead-7730");
		main = AppRun.startMain(new Intent());
		assertTrue(startedServices().contains(UploadService.class.getName()));

		AlertDialog storage = dialog(R.string.dialog_external_storage_not_available_or_writable_title);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		AppRun.idle();
		assertFalse(storage.isShowing());

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "LocationSettings";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		main.pause().resume();
		AppRun.idle();
		click(dialog(R.string.dialog_gps_disabled_title), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.intent.getAction());
		assertEquals(101, opened.requestCode);
		assertFalse(startedServices().contains(UploadService.class.getName()));

		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.pause().resume();
		AppRun.idle();
		click(dialog(R.string.dialog_gps_location_service_disabled), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.get().isFinishing());
		// The closed screen keeps no receiver that its resume registered.
		main.pause().stop().destroy();
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_MEDIA_MOUNTED)).isEmpty());
	}

	// Job 36: the upload service that the screen starts zips each Pending bead and posts it; the server keeps the
	// whole one, the one whose photo is missing is refused and filed under Error, and the notification counts them.
	@Test
	public void uploadServiceSendsPendingBeadsAndFilesTheRefusedOne() throws Exception {
		WelderManager.Welder welder = AppRun.signIn("mjones", "Bead-7730");
		BeadData sent = pendingBead(welder);
		BeadData refused = pendingBead(welder);
		refused.getPhotos().add(new Photo(UUID.randomUUID(), Photo.PhotoType.Before, 0, new Date(), "missing.jpg"));
		app.localData.saveNewBDIData(app, sent);
		app.localData.saveNewBDIData(app, refused);

		main = AppRun.startMain(new Intent());
		upload = startUploadService();

		String counts = app.getString(R.string.NOTIFICATION_UPLOAD_STATS, 0, 1);
		AppRun.waitFor("the uploads", () -> beadFolders(BeadDataStatus.Pending).isEmpty() && beadFolders(BeadDataStatus.Error).size() == 1
				&& counts.equals(uploadNotification()));
		assertEquals(Collections.singletonList(refused.getUUID().toString()), beadFolders(BeadDataStatus.Error));
		assertTrue(StubServer.beads().containsKey(sent.getUUID().toString()));
		assertFalse(StubServer.beads().containsKey(refused.getUUID().toString()));
	}

	// Job 37: the silent check at start offers the newer release (1.19.0) and flags it; the menu item checks again,
	// and Yes opens the store listing.
	@Test
	public void updateCheckOffersTheNewerReleaseAtStartAndFromTheMenu() throws Exception {
		AppRun.signIn("mjones", "Bead-7730");
		main = AppRun.startMain(new Intent());
		AlertDialog offer = waitForDialog(R.string.update_manager_update_available);
		AppRun.waitFor("the update flag", () -> hasFlag(StatusManager.ProblemTypes.UpdateAvailable));
		click(offer, DialogInterface.BUTTON_NEGATIVE);

		shadowOf(main.get()).clickMenuItem(R.id.action_check_for_updates);
		AlertDialog again = waitForDialog(R.string.update_manager_update_available);
		assertTrue(again != offer);
		click(again, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dalrelor.bdi", store.getDataString());
	}

	// Job 38: the hourly refresh that the screen starts goes through every stored welder: the ones the server
	// has disabled (pbrown) or no longer knows are deleted, the others are refreshed and keep their local password.
	@Test
	public void hourlyRefreshDeletesRevokedWeldersAndRefreshesTheOthers() throws Exception {
		WelderManager welders = WelderManager.getInstance();
		WelderManager.Welder mjones = AppRun.signIn("mjones", "Bead-7730");
		WelderManager.Welder jsmith = AppRun.signIn("jsmith", "Fusion-2041");
		jsmith.Name = "J. Smith (stale)";
		welders.SaveWelder(jsmith);
		welders.SaveWelder(storedCopy(mjones, "pbrown", "7019382e-89a8-40d9-9b1f-7b06a1813a85"));
		welders.SaveWelder(storedCopy(mjones, "ghost", UUID.randomUUID().toString()));

		main = AppRun.startMain(new Intent());
		AppRun.waitFor("the refresh", () -> Preferences.getWelderLastChecked(app).getTime() > 0);

		List<String> kept = new ArrayList<>();
		for (WelderManager.Welder welder : welders.getWelders())
			kept.add(welder.Username);
		Collections.sort(kept);
		assertEquals(Arrays.asList("jsmith", "mjones"), kept);
		assertEquals("John Smith", welders.getWelder().Name);
		assertEquals(AppRun.LOCAL_PASSWORD, welders.getWelderByReference(jsmith.Reference).Password);
	}

	// Job 39: the status bar shows the worst problem, and View problems (long-press the bar) lists each one.
	@Test
	public void statusBarShowsTheWorstProblemAndViewProblemsListsThem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
		AppRun.signIn("mjones", "Bead-7730");
		main = AppRun.startMain(new Intent());
		TextView status = main.get().findViewById(R.id.app_status);
		// The update offer at start comes first: not now.
		click(waitForDialog(R.string.update_manager_update_available), DialogInterface.BUTTON_NEGATIVE);
		AppRun.waitFor("the update flag", () -> hasFlag(StatusManager.ProblemTypes.UpdateAvailable));

		battery(15);
		assertEquals("\u26d4 " + app.getString(R.string.statusRed), status.getText().toString());
		assertTrue(status.performLongClick());
		AppRun.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.menu_view_problems), String.valueOf(menu.getListView().getAdapter().getItem(0)));
		shadowOf(menu).clickOnItem(0);
		AppRun.idle();
		String problems = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(problems, problems.contains(app.getString(R.string.statusBatteryCritical) + " (15%)"));
		assertTrue(problems, problems.contains(app.getString(R.string.statusUpdateAvailable)));
		assertFalse(problems, problems.contains(app.getString(R.string.statusExternalStorageNotAvailable)));

		battery(80);
		assertEquals("\u26a0 " + app.getString(R.string.statusOrange), status.getText().toString());
	}

	// Job 41: the fix that LocationService took from the fused provider is stored in the bead when it is saved.
	@Test
	public void beadIsSavedWithTheLocationServicesFix() throws Exception {
		MainActivity activity = assistedBeadAtBeforePhotos(supplied());
		clickNext(activity.takePhotoFragment);

		JsonObject stored = JsonParser.parseString(beadJson(BeadDataStatus.Temp)).getAsJsonObject().getAsJsonObject("beadCheckLocationCoordinates");
		Location fix = app.getLocationData();
		assertEquals(53.4808, fix.getLatitude(), 0);
		assertEquals(fix.getLatitude(), stored.get("latitude").getAsDouble(), 0);
		assertEquals(fix.getLongitude(), stored.get("longitude").getAsDouble(), 0);
		assertEquals(fix.getAccuracy(), stored.get("accuracy").getAsFloat(), 0);
		// The lever check and the issue run on AsyncTask's one serial thread; let them finish before the screen goes.
		AppRun.waitFor("live data", () -> resumed(activity.liveDataUpdateFragment));
	}

	// Job 42: a caller starts MainActivity with BDI_SUPPLIED_PARAMETERS; the bead is pre-filled from them, run on the
	// unit to its end and queued, and the activity returns 10000 to the caller.
	@Test
	public void assistedModeRunsTheSuppliedBeadAndReturns10000() throws Exception {
		SuppliedParameters supplied = supplied();
		MainActivity activity = assistedBeadAtBeforePhotos(supplied);
		clickNext(activity.takePhotoFragment);
		AppRun.waitFor("live data", () -> resumed(activity.liveDataUpdateFragment));

		unit.endBead("BS003:Bead passed", "BS102:Not uploaded", Collections.emptyList(), Collections.emptyList(), Arrays.asList("Time,Pressure", "0,12"));
		AlertDialog verdict = waitForDialog(R.string.activity_main_alert_end_of_bead_check_result_title_pass);
		shadowOf(verdict).clickOnItem(0);
		click(verdict, DialogInterface.BUTTON_POSITIVE);
		click(dialog(R.string.activity_main_alert_end_of_bead_title), DialogInterface.BUTTON_NEGATIVE);
		click(waitForDialog(R.string.dialog_bead_saved_successfully_title), DialogInterface.BUTTON_POSITIVE);

		assertEquals(10000, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		JsonObject bead = JsonParser.parseString(beadJson(BeadDataStatus.Pending)).getAsJsonObject();
		assertEquals("J-42", bead.getAsJsonObject("jobDetails").get("jobRef").getAsString());
		assertEquals(7, bead.getAsJsonObject("beadParameters").get("weldNumber").getAsInt());
		assertEquals(supplied.getCallerAppReference().toString(), bead.getAsJsonArray("associations").get(0).getAsJsonObject().get("reference").getAsString());
		assertFalse(bead.get("failed").getAsBoolean());
	}

	// The assisted bead path: sign in, connect to the unit, take the supplied job and bead details through their
	// screens and confirm the pipe size, up to the before-bead photos.
	private MainActivity assistedBeadAtBeforePhotos(SuppliedParameters supplied) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppRun.signIn("mjones", "Bead-7730");
		unit = AppRun.pairUnit();
		main = AppRun.startMain(new Intent().putExtra("BDI_SUPPLIED_PARAMETERS", supplied));
		MainActivity activity = main.get();
		shadowOf((ListView) activity.findViewById(R.id.picker_accessory_devices)).performItemClick(0);
		AppRun.waitFor("job details", () -> resumed(activity.jobDetailsFragment));
		clickNext(activity.jobDetailsFragment);
		AppRun.waitFor("bead details", () -> resumed(activity.beadDetailsFragment));
		clickNext(activity.beadDetailsFragment);
		click(AppRun.dialog("Confirm pipe size"), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitFor("before photos", () -> resumed(activity.takePhotoFragment));
		return activity;
	}

	private static SuppliedParameters supplied() {
		SuppliedParameters supplied = new SuppliedParameters();
		supplied.setCallerApp(UUID.randomUUID());
		supplied.setCallerAppReference(UUID.randomUUID());
		supplied.setJobProject("P-7");
		supplied.setJobRef("J-42");
		supplied.setBeadWeldNumber(7);
		supplied.setBeadWeldingStandard(1);
		supplied.setBeadPipeMaterialID(2);
		supplied.setBeadPipeSize(180);
		supplied.setBeadPipeSDR(11);
		return supplied;
	}

	/** Taps the dialog's button; the dialog hands the tap to its listener through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppRun.idle();
	}

	private static boolean resumed(Fragment fragment) {
		return fragment != null && fragment.isResumed();
	}

	private static void clickNext(Fragment fragment) {
		fragment.getView().findViewById(R.id.next_button).performClick();
		AppRun.idle();
	}

	/** The one bead's bdidata.json in the folder for the status. */
	private String beadJson(BeadDataStatus status) throws Exception {
		List<String> beads = beadFolders(status);
		assertEquals(1, beads.size());
		File folder = new File(app.localData.getBDIDataRootPath(app), status + "/" + beads.get(0));
		return new String(Files.readAllBytes(new File(folder, "bdidata.json").toPath()), StandardCharsets.UTF_8);
	}

	private List<String> beadFolders(BeadDataStatus status) {
		List<String> names = new ArrayList<>();
		File[] files = new File(app.localData.getBDIDataRootPath(app), status.toString()).listFiles();
		for (File file : files == null ? new File[0] : files)
			if (file.isDirectory())
				names.add(file.getName());
		return names;
	}

	private static BeadData pendingBead(WelderManager.Welder welder) {
		BeadData bead = new BeadData();
		bead.setWelder(UUID.fromString(welder.Reference));
		bead.getJobDetails().setJobRef("J-36");
		return bead;
	}

	/** A welder stored on the phone earlier under another name and reference. */
	private static WelderManager.Welder storedCopy(WelderManager.Welder welder, String username, String reference) {
		WelderManager.Welder copy = new WelderManager.Welder();
		copy.Name = username;
		copy.Username = username;
		copy.Password = welder.Password;
		copy.Server = welder.Server;
		copy.Reference = reference;
		copy.Profiles = welder.Profiles;
		copy.Features = welder.Features;
		return copy;
	}

	/** The services the app asked to start, in order. */
	private List<String> startedServices() {
		List<String> names = new ArrayList<>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			names.add(intent.getComponent().getClassName());
		return names;
	}

	/** Android's part once the screen has asked for the upload service: it creates and starts it. */
	private ServiceController<UploadService> startUploadService() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(UploadService.class.getName()))
				return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
		fail("The upload service was not started");
		return null;
	}

	private String uploadNotification() {
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		AppRun.idle();
	}

	private static boolean hasFlag(StatusManager.ProblemTypes problem) {
		return (StatusManager.getInstance().getStatusFlags() & problem.getValue()) != 0;
	}

	private AlertDialog dialog(int titleOrMessage) {
		return AppRun.dialog(app.getString(titleOrMessage));
	}

	private AlertDialog waitForDialog(int titleOrMessage) {
		return AppRun.waitForDialog(app.getString(titleOrMessage));
	}
}
