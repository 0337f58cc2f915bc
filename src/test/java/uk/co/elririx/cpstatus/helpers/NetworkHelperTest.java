/*
 * Gives Robolectric's WifiManager a connection and sets its signal to the two ends of the scale.
 * NetworkHelper must grade 0 percent as POOR and 100 percent as EXCELLENT.
 */
package uk.co.elririx.cpstatus.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

// The Wi-Fi signal graded on the strength scale, POOR (1) to EXCELLENT (5).
@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

	@Test
	public void wifiSignalRunsFromPoorToExcellent() {
		Application app = RuntimeEnvironment.getApplication();
		// NetworkHelper reads Wi-Fi state, so this permission is granted first.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// Without connection info there would be no signal for NetworkHelper to read.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());

		// The weakest and the strongest of the five signal levels
		ShadowWifiManager.setSignalLevelInPercent(0f);
		// A signal of 0 percent is graded POOR.
		assertEquals(NetworkHelper.CONNECTION_STRENGTH_POOR, NetworkHelper.getConnectionStrength(ConnectivityManager.TYPE_WIFI, 0, app));
		ShadowWifiManager.setSignalLevelInPercent(1f);
		// A signal of 100 percent is graded EXCELLENT.
		assertEquals(NetworkHelper.CONNECTION_STRENGTH_EXCELLENT, NetworkHelper.getConnectionStrength(ConnectivityManager.TYPE_WIFI, 0, app));
	}
}
