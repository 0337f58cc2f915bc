/*
 * Downloads a welder through the cplogin WelderManager, and through the app's own WelderManager,
 * from the launcher's default server, with LoginLauncher as the login manager's delegate. It
 * checks the fields and nested profiles and forms that come back, that a wrong password raises
 * InvalidPassword, and that no request target logged by StubServer contains the password.
 */
package uk.co.elririx.cplogin.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dalrelor.bdi.LoginLauncher;
import com.dalrelor.bdi.data.LocalData;
import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.smartforms.model.SmartForm;

// Adding a user: the welder and its profiles downloaded from the welder handler on the default server, with the
// download path that the app's LoginLauncher gives the login manager.
@RunWith(RobolectricTestRunner.class)
public class WelderManagerTest {

	private LoginLauncher launcher;

	@Before
	public void setUp() {
		StubServer.start();
		// create() alone is enough here, since the launcher is only used as the delegate and as
		// the source of the default server.
		launcher = Robolectric.buildActivity(LoginLauncher.class).create().get();
		LoginManager.getInstance().setDelegate(launcher);
	}

	@Test
	public void downloadWelderBringsTheWelderAndItsProfiles() throws Exception {
		// The arguments are the server, the username and the server password.
		WelderManager.Welder welder = WelderManager.getInstance().DownloadWelder(launcher.getDefaultServer(), "jsmith", "Fusion-2041");

		assertEquals("John Smith", welder.Name);
		assertEquals("6de7309f-82e3-4943-a7eb-f13e8a220251", welder.Reference);
		assertEquals(Long.valueOf(1), welder.Features);
		assertNotNull(welder.SerializedOrigin);
		assertEquals(2, welder.Profiles.length);
		assertEquals("NPL-0042", welder.Profiles[0].Account);
		SmartForm form = welder.Profiles[0].SmartForms[0];
		assertEquals(2, form.Stage);
		assertEquals(6, form.Questions.length);
		assertEquals(3, form.Questions[2].Options.length);
		// The second profile has an empty forms array, not null.
		assertEquals(0, welder.Profiles[1].SmartForms.length);
		// The password must go in the request some other way than its URL.
		assertNotInUrls("Fusion-2041");
	}

	// The app's own copy of the manager sends the password the same way, and the server refuses a wrong one.
	@Test
	public void appWelderManagerSendsThePasswordOutOfTheUrl() throws Exception {
		try {
			// The app's manager takes the activity and the installation tracking data rather than
			// a server.
			new com.dalrelor.bdi.logic.WelderManager(new LocalData())
					.DownloadWelder(launcher, "jsmith", "Weld-9999", InstallationTrackingDataFactory.getInstallationTrackingData(launcher, null));
			fail("A wrong password downloaded the welder");
		} catch (com.dalrelor.bdi.logic.WelderManager.WelderException e) {
			// The app's manager has its own WelderException, and it still reports the same
			// InvalidPassword code.
			assertEquals(com.dalrelor.bdi.logic.WelderManager.WelderException.ErrorCode.InvalidPassword, e.getErrorCodeEnum());
		}
		assertNotInUrls("Weld-9999");
	}

	/**
	 * Goes through every request target that StubServer has recorded so far in the test.
	 */
	private static void assertNotInUrls(String password) {
		for (String target : StubServer.targets())
			assertFalse(target, target.contains(password));
	}

	@Test
	public void wrongPasswordGivesTheInvalidPasswordCode() throws Exception {
		try {
			// The password differs from "Fusion-2041" only in the case of its first letter, yet it
			// is refused, so the check is case-sensitive.
			WelderManager.getInstance().DownloadWelder(launcher.getDefaultServer(), "jsmith", "fusion-2041");
			fail("A wrong password downloaded the welder");
		} catch (WelderManager.WelderException e) {
			assertEquals(WelderManager.WelderException.ErrorCode.InvalidPassword, e.getErrorCodeEnum());
		}
	}
}
