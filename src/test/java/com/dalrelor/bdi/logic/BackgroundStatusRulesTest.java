/*
 * Checks the StatusManager singleton's problem flags against readings fed to it directly or
 * through Robolectric shadows for storage, Bluetooth and preferences. The @Before brings the phone
 * to a state with no flags, so each test can show one problem alone. setBatteryLevel,
 * setUpdateAvailable and setExternalStorageWritable show in the flags with no further call, while
 * updateStatusFlags rereads storage and the welder sync date.
 */
package com.dalrelor.bdi.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.dalrelor.bdi.BDIApplication;
import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.logic.StatusManager.ProblemTypes;
import com.dalrelor.bdi.logic.StatusManager.StatusTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Date;
import java.util.concurrent.TimeUnit;

// The status flags behind the status bar (job 39): which readings raise which problem, and which problems make
// the bar red rather than amber. Each check holds the screen's lock, as the status manager's own timer does.
@RunWith(RobolectricTestRunner.class)
public class BackgroundStatusRulesTest {
	/**
	 * getInstance gives one shared manager, so readings set here carry into later tests unless
	 * they are reset.
	 */
	private final StatusManager status = StatusManager.getInstance();
	private Activity screen;

	// A phone with nothing wrong: storage with room, Bluetooth on, location not asked for yet, welders synced, full
	// battery, no update.
	@Before
	public void healthyPhone() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		// 900000 free blocks of Robolectric's 4096 bytes is about 3.4 GiB, far above either
		// free-space limit.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		// A sync time of now keeps the welder warning off.
		Preferences.setWelderLastChecked(screen, new Date());
		synchronized (screen) {
			status.registerContext(screen);
			status.registerLocationService(((BDIApplication) RuntimeEnvironment.getApplication()).getLocationService());
			status.setExternalStorageWritable(true);
			status.setUpdateAvailable(false);
			status.setBatteryLevel(100);
			assertEquals(0, status.getStatusFlags());
			assertEquals(StatusTypes.Green, status.getStatusType());
		}
	}

	// Back to the state the status manager starts in, for the screens that come after.
	@After
	public void resetReadings() {
		synchronized (screen) {
			status.setBatteryLevel(100);
			status.setUpdateAvailable(false);
		}
	}

	@Test
	public void batteryUnder20IsCriticalUnder30IsLowAndZeroIsIgnored() {
		synchronized (screen) {
			// 19 is one under the limit of 20: BatteryCritical is the only flag, and it alone
			// makes the bar red.
			status.setBatteryLevel(19);
			assertEquals(ProblemTypes.BatteryCritical.getValue(), status.getStatusFlags());
			assertEquals(StatusTypes.Red, status.getStatusType());
			status.setBatteryLevel(29);
			assertEquals(ProblemTypes.BatteryLow.getValue(), status.getStatusFlags());
			assertEquals(StatusTypes.Amber, status.getStatusType());
			// A level of 0 raises neither battery flag.
			status.setBatteryLevel(0);
			assertEquals(StatusTypes.Green, status.getStatusType());
		}
	}

	@Test
	public void freeSpaceUnder128MBIsCriticalAndUnder256MBIsLow() {
		synchronized (screen) {
			// 30000 blocks of 4096 bytes is about 117 MiB, under the 128 MB limit.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 30000, 30000);
			// updateStatusFlags rereads storage after the new stats are registered.
			status.updateStatusFlags();
			assertEquals(ProblemTypes.FreeSpaceCritical.getValue(), status.getStatusFlags());
			assertEquals(StatusTypes.Red, status.getStatusType());
			// 60000 blocks is about 234 MiB: over the critical limit but under 256 MB, so
			// FreeSpaceLow is the only flag.
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 60000, 60000);
			status.updateStatusFlags();
			assertEquals(ProblemTypes.FreeSpaceLow.getValue(), status.getStatusFlags());
			assertEquals(StatusTypes.Amber, status.getStatusType());
		}
	}

	@Test
	public void welderNotSyncedForOver48HoursIsAWarning() {
		synchronized (screen) {
			// 47 hours stays inside the 48-hour window, and 49 hours below falls outside it.
			Preferences.setWelderLastChecked(screen, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(47)));
			status.updateStatusFlags();
			assertEquals(StatusTypes.Green, status.getStatusType());
			Preferences.setWelderLastChecked(screen, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(49)));
			status.updateStatusFlags();
			assertEquals(ProblemTypes.WelderNoSync.getValue(), status.getStatusFlags());
			assertEquals(StatusTypes.Amber, status.getStatusType());
		}
	}

	@Test
	public void anyCriticalProblemOutranksTheWarnings() {
		synchronized (screen) {
			status.setUpdateAvailable(true);
			status.setBatteryLevel(25);
			assertEquals(StatusTypes.Amber, status.getStatusType());
			status.setExternalStorageWritable(false);
			// The flags are bits ORed together, so three problems at once give the OR of their
			// values; the unwritable storage alone turns amber to red.
			assertEquals(ProblemTypes.UpdateAvailable.getValue() | ProblemTypes.BatteryLow.getValue() | ProblemTypes.ExternalStorageNotAvailable.getValue(),
					status.getStatusFlags());
			assertEquals(StatusTypes.Red, status.getStatusType());
		}
	}
}
