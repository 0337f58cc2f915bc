/*
 * Checks what BDIApplication.onCreate leaves behind: the data roots under the files directory, the
 * upgrade version recorded in Preferences, and postmanPat's settings. The second test seeds
 * folders in the old layout, records an older version, calls onCreate itself, checks the result,
 * then calls it again.
 */
package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.objects.Common;
import com.dalrelor.bdi.objects.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// The application as the manifest names it: what onCreate sets up before any screen starts.
@RunWith(RobolectricTestRunner.class)
public class BDIApplicationTest {

	@Test
	public void onCreateSetsUpDataRootsUpgradeMarkerAndPostmanPat() {
		// Robolectric has already run the application's onCreate before the test body, so this
		// test only reads what it set up.
		BDIApplication app = (BDIApplication) RuntimeEnvironment.getApplication();

		assertEquals(new File(app.getFilesDir(), "Messages"), app.localData.getWelderMessagesRootPath(app));
		assertTrue(app.localData.getBDIDataRootPath(app).getPath().startsWith(app.getFilesDir().getPath()));
		// compareTo returning 0 means the recorded version equals 1.18.1, whatever form Version
		// keeps it in.
		assertEquals(0, Preferences.getLatestUpgradeVersionCheckCompleted(app).compareTo(new Version("1.18.1")));

		assertEquals("BlueBox", app.postmanPat.getSettings().AppName);
		assertEquals("1.18.1.0", app.postmanPat.getSettings().AppVersion);
		assertEquals(Common.getInstallID(app), app.postmanPat.getSettings().InstallId);
	}

	// An upgrade from before 1.5.0: onCreate moves the old "BDI data" and "Firmware" folders into their roots under
	// BDI and records the version, so the move is done once; old folders that turn up later are left where they are.
	@Test
	public void onCreateMovesDataFromBefore150IntoTheNewRootsOnce() throws Exception {
		BDIApplication app = (BDIApplication) RuntimeEnvironment.getApplication();
		write(new File(app.getFilesDir(), "BDI data/Pending/6f1c0efa-0000-4000-8000-000000000036/bdidata.json"), "{\"beadNumber\":36}");
		write(new File(app.getFilesDir(), "Firmware/2.4.1.0.json"), "{\"Version\":\"2.4.1.0\"}");
		Preferences.setLatestUpgradeVersionCheckCompleted(app, new Version("1.4.9"));

		// This is a second onCreate after the runner's own, so it is this call that sees the
		// seeded folders and the 1.4.9 record.
		app.onCreate();

		File bead = new File(app.localData.getBDIDataRootPath(app), "Pending/6f1c0efa-0000-4000-8000-000000000036/bdidata.json");
		assertEquals("{\"beadNumber\":36}", new String(Files.readAllBytes(bead.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(app.localData.getOfflineFirmwareDataRootPath(app), "2.4.1.0.json").exists());
		assertFalse(new File(app.getFilesDir(), "BDI data").exists());
		assertFalse(new File(app.getFilesDir(), "Firmware").exists());
		// Worked case: 1.4.9 is below 1.5.0, so the move ran; now 1.18.1 is recorded, which is not
		// below 1.5.0, so the next onCreate skips it.
		assertEquals(0, Preferences.getLatestUpgradeVersionCheckCompleted(app).compareTo(new Version("1.18.1")));

		write(new File(app.getFilesDir(), "Firmware/2.5.0.0.json"), "{}");
		app.onCreate();
		assertFalse(new File(app.localData.getOfflineFirmwareDataRootPath(app), "2.5.0.0.json").exists());
	}

	private static void write(File file, String text) throws Exception {
		// Files.write does not create missing parent folders, so the nested path such as "BDI
		// data/Pending/<uuid>" is made first.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
