package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.logic.StatusManager;
import com.dalrelor.bdi.objects.BeadData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;
import uk.co.elririx.cplogin.managers.WelderManager;

// The rules that the background jobs rest on: what the upload service and the update check do without a
// network, and when the hourly welder refresh runs.
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {
	private final BDIApplication app = AppRun.app();
	private ServiceController<UploadService> upload;
	private ActivityController<MainActivity> main;

	@After
	public void stop() {
		app.stopWelderUpdateScheduler();
		if (upload != null)
			upload.destroy();
		if (main != null)
			main.pause().stop().destroy();
	}

	// Without a network the upload service leaves the bead Pending (it is not counted as failed) and waits.
	@Test
	public void withoutANetworkPendingBeadsWaitInsteadOfFailing() throws Exception {
		StubServer.start();
		BeadData bead = new BeadData();
		bead.setWelder(UUID.fromString("eec1607a-5d4f-4220-bc6c-baeffd9f25f9"));
		app.localData.saveNewBDIData(app, bead);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		upload = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
		settle();

		assertTrue(new File(app.localData.getBDIDataRootPath(app), "Pending/" + bead.getUUID()).isDirectory());
		assertFalse(new File(app.localData.getBDIDataRootPath(app), "Error/" + bead.getUUID()).exists());
		assertFalse(StubServer.beads().containsKey(bead.getUUID().toString()));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals(app.getString(R.string.NOTIFICATION_UPLOAD_STATS, 1, 0), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	// A bead that cannot be zipped (a file in its folder that cannot be read) is filed under Error, as a refused
	// upload is, instead of being tried again at once for ever.
	@Test
	public void aBeadThatCannotBeZippedIsFiledUnderError() throws Exception {
		BeadData bead = new BeadData();
		bead.setWelder(UUID.fromString("eec1607a-5d4f-4220-bc6c-baeffd9f25f9"));
		app.localData.saveNewBDIData(app, bead);
		File folder = new File(app.localData.getBDIDataRootPath(app), "Pending/" + bead.getUUID());
		Files.createSymbolicLink(new File(folder, "photo.jpg").toPath(), new File(folder, "gone.jpg").toPath());

		upload = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);

		AppRun.waitFor("the bead filed under Error", () -> new File(app.localData.getBDIDataRootPath(app), "Error/" + bead.getUUID()).isDirectory());
		assertFalse(folder.exists());
	}

	// A destroyed upload service no longer follows the bead store: saving a bead posts no notification for it.
	@Test
	public void aDestroyedUploadServiceStopsFollowingBeadChanges() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<UploadService> destroyed = Robolectric.buildService(UploadService.class).create().destroy();
		notifications.cancelAll();

		app.localData.saveNewBDIData(app, new BeadData());

		assertNull(shadowOf(notifications).getNotification(1));
		// The destroyed service stays in memory, as it may on a phone, until here.
		Reference.reachabilityFence(destroyed);
	}

	// Without a network the update check reports the installed version as the latest: the menu's check says so,
	// and no update is flagged.
	@Test
	public void updateCheckWithoutANetworkSaysUpToDate() throws Exception {
		AppRun.signIn("mjones", "Bead-7730");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = AppRun.startMain(new Intent());

		shadowOf(main.get()).clickMenuItem(R.id.action_check_for_updates);
		String upToDate = app.getString(R.string.update_manager_no_update_available);
		AppRun.waitFor("the update check", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& upToDate.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(0, StatusManager.getInstance().getStatusFlags() & StatusManager.ProblemTypes.UpdateAvailable.getValue());
	}

	// The refresh runs at once when the last one is over an hour old, and not while it is more recent.
	@Test
	public void welderRefreshRunsAtOnceOnlyWhenTheLastIsOverAnHourOld() throws Exception {
		WelderManager.Welder jsmith = AppRun.signIn("jsmith", "Fusion-2041");
		jsmith.Name = "J. Smith (stale)";
		WelderManager.getInstance().SaveWelder(jsmith);

		Date recent = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(50));
		Preferences.setWelderLastChecked(app, recent);
		app.startResetWelderUpdateScheduler(true);
		settle();
		assertEquals(recent, Preferences.getWelderLastChecked(app));
		assertEquals("J. Smith (stale)", WelderManager.getInstance().getWelderByReference(jsmith.Reference).Name);

		Date old = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(70));
		Preferences.setWelderLastChecked(app, old);
		app.startResetWelderUpdateScheduler(true);
		AppRun.waitFor("the refresh", () -> Preferences.getWelderLastChecked(app).after(old));
		assertEquals("John Smith", WelderManager.getInstance().getWelderByReference(jsmith.Reference).Name);
	}

	// Starting the refresh again, as each screen change does, reuses its one thread rather than adding another.
	@Test
	public void restartingTheWelderRefreshAddsNoThread() {
		Preferences.setWelderLastChecked(app, new Date());
		app.startResetWelderUpdateScheduler(true);
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (int i = 0; i < 3; i++)
			app.startResetWelderUpdateScheduler(true);

		Set<Thread> added = new HashSet<>(Thread.getAllStackTraces().keySet());
		added.removeAll(before);
		assertEquals(Collections.emptySet(), added);
	}

	/** Gives the app's threads a second, with the main looper running, to do what they would. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			AppRun.idle();
			Thread.sleep(50);
		}
	}
}
