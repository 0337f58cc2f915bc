/*
 * Starts LoginLauncher with the GDPR notice marked as seen and the permissions granted, then
 * drives the ActivityLogin it starts and the dialogs that screen opens. login() stores a
 * downloaded welder with a local password and waits for the first sync. signIn, changePassword,
 * contextMenu, choose and click work the list and dialogs, and each one idles the main looper
 * after clicking. The tests cover wrong local passwords, the consent being stored and sent, the
 * server error codes, a welder with no name, and a profile with no group.
 */
package uk.co.elririx.cplogin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrelor.bdi.AppRun;
import com.dalrelor.bdi.LoginLauncher;
import com.dalrelor.bdi.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import uk.co.elririx.cpcompliance.GDPRManager;
import uk.co.elririx.cplogin.managers.WelderManager;

// The rules that the sign-in jobs rest on: the local password, the privacy consent and the server's error codes, on
// the login screens as LoginLauncher starts them, against the server stand-in.
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

	/**
	 * The local password that login() gives every welder it stores.
	 */
	private static final String LOCAL_PASSWORD = "2468";

	private Application app;
	private LoginLauncher launcher;

	@Before
	public void setUp() {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		// The GDPR notice accepted and the permissions granted on an earlier start
		app.getSharedPreferences(GDPRManager.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirstOpen", false).commit();
		// Each permission the app may ask for is granted before the launcher starts.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.POST_NOTIFICATIONS);
		// setup() takes the launcher through resume, and there it starts ActivityLogin; login()
		// picks up that intent.
		launcher = Robolectric.buildActivity(LoginLauncher.class).setup().get();
	}

	@Test
	public void wrongLocalPasswordsAreRefused() throws Exception {
		ActivityLogin login = login("jsmith", "Fusion-2041");

		// With a wrong local password the invalid-password dialog appears and no activity is
		// started.
		signIn(login, "8642");
		click(AppRun.awaitDialog(app.getString(R.string.invalidPassword)), DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(launcher).getNextStartedActivity());

		// A wrong old password is refused, even though the new password and its confirmation
		// match.
		changePassword(login, "8642", "1111", "1111");
		click(AppRun.awaitDialog(app.getString(R.string.invalidPassword)), DialogInterface.BUTTON_POSITIVE);
		// The old password is right here, but "1111" and "1112" differ.
		changePassword(login, LOCAL_PASSWORD, "1111", "1112");
		click(AppRun.awaitDialog(app.getString(R.string.passwordsDoNotMatch)), DialogInterface.BUTTON_POSITIVE);

		// After all three refusals the stored password is still the original one.
		assertEquals(LOCAL_PASSWORD, WelderManager.getInstance().getWelders()[0].Password);
		assertFalse(login.isFinishing());
	}

	@Test
	public void agreedConsentIsStoredAndSentAndNotAskedForAgain() throws Exception {
		ActivityLogin login = login("rwhite", "Weld-6604");

		signIn(login, LOCAL_PASSWORD);
		// The first sign-in asks for privacy consent, and Agree accepts it.
		click(AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_agree)), DialogInterface.BUTTON_POSITIVE);
		// The profile dialog is titled with the welder's name; the negative button leaves it.
		click(AppRun.awaitDialog("Rachel White"), DialogInterface.BUTTON_NEGATIVE);

		// The consent reached the server under this welder's reference.
		assertTrue(StubServer.consents().containsKey("f2604001-76b8-4290-aa50-d98056fb202d"));
		JsonObject consent = JsonParser.parseString(WelderManager.getInstance().getWelders()[0].SerializedOrigin)
				.getAsJsonObject().getAsJsonObject("PrivacyPolicyUserConsent");
		assertNotNull(consent.get("ConsentedDate"));
		// The consent is stored with a date and no longer marked as needing a sync.
		assertFalse(consent.get("RequiresSyncToJointManager").getAsBoolean());

		// Straight on to the profile
		signIn(login, LOCAL_PASSWORD);
		// awaitDialog finds the profile dialog again, which means no consent dialog came first
		// this time.
		AppRun.awaitDialog("Rachel White");
	}

	@Test
	public void serverErrorCodesAreShownByTheirMessages() throws Exception {
		ActivityLogin login = login();
		login.findViewById(R.id.add_user_button).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		ActivityAddUser add = Robolectric.buildActivity(ActivityAddUser.class, intent).setup().get();

		// The tries are matched to the messages by index: an unknown user gives code 1, the right
		// password in the wrong case gives code 2, and pbrown gives code 3.
		String[][] tries = {{"nobody", "Fusion-2041"}, {"jsmith", "fusion-2041"}, {"pbrown", "Pipe-5512"}};
		int[] messages = {R.string.cplogin_errormessage_code_1, R.string.cplogin_errormessage_code_2, R.string.cplogin_errormessage_code_3};
		for (int i = 0; i < tries.length; i++) {
			((EditText) add.findViewById(R.id.username)).setText(tries[i][0]);
			((EditText) add.findViewById(R.id.password)).setText(tries[i][1]);
			((EditText) add.findViewById(R.id.localpassword)).setText(LOCAL_PASSWORD);
			((EditText) add.findViewById(R.id.localpasswordconfirm)).setText(LOCAL_PASSWORD);
			add.findViewById(R.id.download_welder_profile).performClick();
			click(AppRun.awaitDialog(app.getString(messages[i])), DialogInterface.BUTTON_POSITIVE);
		}

		// None of the three failed downloads stored a welder, and the add screen stays open.
		assertEquals(0, WelderManager.getInstance().getWelders().length);
		assertFalse(add.isFinishing());
	}

	@Test
	public void aWelderWithNoNameIsLeftOutOfTheListAndItsRowsStillFindTheirWelders() throws Exception {
		// mjones is stored first, so he is getWelders()[0], the one that then loses his name.
		WelderManager.Welder other = WelderManager.getInstance().DownloadWelder(launcher.getDefaultServer(), "mjones", "Bead-7730");
		other.Password = LOCAL_PASSWORD;
		WelderManager.getInstance().SaveWelder(other);
		ActivityLogin login = login("jsmith", "Fusion-2041");
		// The welder stored first loses its name, so the list shows only the other one
		WelderManager.Welder unnamed = WelderManager.getInstance().getWelders()[0];
		unnamed.Name = null;
		WelderManager.getInstance().SaveWelder(unnamed);
		login.loadUserList();
		idle();

		// The list shows only jsmith, so deleting its first row deletes jsmith, not the unnamed
		// welder.
		click(contextMenu(login, app.getString(R.string.delete)), DialogInterface.BUTTON_POSITIVE);

		WelderManager.Welder[] left = WelderManager.getInstance().getWelders();
		assertEquals(1, left.length);
		// The welder left is the unnamed mjones, which shows the row was matched to its own welder
		// and not by list position.
		assertNull(left[0].Name);
	}

	@Test
	public void aProfileWithNoGroupOrSubgroupIsChosenAsBlank() throws Exception {
		ActivityLogin login = login("jsmith", "Fusion-2041");
		WelderManager.Welder welder = WelderManager.getInstance().getWelders()[0];
		// Only the second profile loses its group and subgroup, and it is the one chosen below as
		// "[blank]".
		welder.Profiles[1].Group = null;
		welder.Profiles[1].SubGroup = null;
		WelderManager.getInstance().SaveWelder(welder);
		login.loadUserList();

		signIn(login, LOCAL_PASSWORD);
		click(AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_agree)), DialogInterface.BUTTON_POSITIVE);
		choose(AppRun.awaitDialog("Select Group"), "[blank]");
		// With no group or subgroup, the confirmation text has only two parts joined by the
		// separator.
		AppRun.awaitDialog("John Smith \u25B8 Southern Gas Works");
	}

	// Helpers

	/** The login screen that the launcher starts, with the welder stored (downloaded earlier with the local password). */
	private ActivityLogin login(String username, String serverPassword) throws Exception {
		// The welder is downloaded with its server password, then stored with the local password
		// and the default server.
		WelderManager.Welder welder = WelderManager.getInstance().DownloadWelder(launcher.getDefaultServer(), username, serverPassword);
		welder.Server = launcher.getDefaultServer();
		welder.Password = LOCAL_PASSWORD;
		WelderManager.getInstance().SaveWelder(welder);
		ActivityLogin login = login();
		// The sync that the screen starts with, when there are welders
		AppRun.waitFor("the sync", () -> ShadowToast.showedToast(app.getString(R.string.synchronisationComplete)));
		return login;
	}

	private ActivityLogin login() {
		// Takes the launcher's next started intent, so each launcher start serves one call.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
		// The sync that the screen starts with
		AppRun.waitFor("the app", () -> login.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
		return login;
	}

	private static void signIn(ActivityLogin login, String password) {
		ListView list = login.findViewById(R.id.user_list);
		// A click on row 0, with a view taken from the adapter, since the list has no laid-out
		// children to click.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The click opens the password dialog, which is the latest one.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_login)).setText(password);
		click(ask, DialogInterface.BUTTON_POSITIVE);
	}

	/** Long-presses the welder, picks Change password and fills the dialog in. */
	private void changePassword(ActivityLogin login, String old, String password, String confirm) {
		AlertDialog change = contextMenu(login, app.getString(R.string.changePassword));
		((EditText) change.findViewById(R.id.password)).setText(old);
		((EditText) change.findViewById(R.id.localpassword)).setText(password);
		((EditText) change.findViewById(R.id.localpasswordconfirm)).setText(confirm);
		click(change, DialogInterface.BUTTON_POSITIVE);
	}

	/** Long-presses the first welder in the list and picks the item: the dialog that the item opens. */
	private static AlertDialog contextMenu(ActivityLogin login, String item) {
		ListView list = login.findViewById(R.id.user_list);
		// showContextMenuForChild returns false if no menu opens, which would fail the test here.
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		idle();
		// The menu is shown as a list dialog, so the item is picked by its text.
		choose(ShadowAlertDialog.getLatestAlertDialog(), item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(AlertDialog dialog, String item) {
		// Compares the text of each item, clicks the first one that matches and idles. If no item
		// matches, it throws.
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (String.valueOf(dialog.getListView().getItemAtPosition(i)).equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("No " + item);
	}

	private static void click(AlertDialog dialog, int button) {
		// Each click is followed by an idle, so the dialog or screen it leads to is ready for the
		// next step.
		dialog.getButton(button).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
