package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.objects.Common;
import com.dalrelor.bdi.objects.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

// The application as the manifest names it: what onCreate sets up before any screen starts.
@RunWith(RobolectricTestRunner.class)
public class BDIApplicationTest {

	@Test
	public void onCreateSetsUpDataRootsUpgradeMarkerAndPostmanPat() {
		BDIApplication app = (BDIApplication) RuntimeEnvironment.getApplication();

		assertEquals(new File(app.getFilesDir(), "Messages"), app.localData.getWelderMessagesRootPath(app));
		assertTrue(app.localData.getBDIDataRootPath(app).getPath().startsWith(app.getFilesDir().getPath()));
		assertEquals(0, Preferences.getLatestUpgradeVersionCheckCompleted(app).compareTo(new Version("1.18.1")));

		assertEquals("BlueBox", app.postmanPat.getSettings().AppName);
		assertEquals("1.18.1.0", app.postmanPat.getSettings().AppVersion);
		assertEquals(Common.getInstallID(app), app.postmanPat.getSettings().InstallId);
	}
}
