/*
 * Drives the sign-in screens end to end under Robolectric. Each test starts StubServer. launch()
 * then builds LoginLauncher from a launcher intent. login() marks the GDPR notice as accepted,
 * optionally downloads and stores a welder with the local password, and builds the ActivityLogin
 * that the launcher started. Dialogs are driven through AppRun.awaitDialog, click and choose;
 * click and choose idle the main looper so that whatever a tap posted runs before the next
 * assertion. nextStarted skips permission-prompt intents so that assertStarted sees only the app's
 * own screens. The shared state the helpers and assertions read is the welders kept by
 * WelderManager and the GDPR preference file.
 */
package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stubs.StubServer;
import uk.co.elririx.cpcompliance.GDPRManager;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.ui.ActivityAddUser;
import uk.co.elririx.cplogin.ui.ActivityLogin;

// The sign-in jobs (notes/jobs.md 2-10 and the login screens' About, 40), each run from LoginLauncher as Android
// starts it, through the screens as the app joins them, against the server stand-in. Each job that changes what the
// server stores about a welder has a welder of its own (stubs/data/welders.json).
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * The local password that store() gives every welder it saves. The sync, password-change and
	 * reset checks compare stored passwords against it.
	 */
	private static final String LOCAL_PASSWORD = "2468";
	/**
	 * Extra key under which the permission request intent carries the permission names it asks
	 * for; the tests read prompt intents with it.
	 */
	private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

	private BDIApplication app;
	/**
	 * Replaced by each launch(). login(), download() and stored() read the default server from it.
	 */
	private LoginLauncher launcher;
	/**
	 * Controller of the latest launch, kept so that a test can pause and resume that same
	 * launcher.
	 */
	private ActivityController<LoginLauncher> started;

	@Before
	public void setUp() {
		// Started before every test, so that the downloads and syncs the screens make have a
		// server to answer them.
		StubServer.start();
		// The Robolectric application is the app's own BDIApplication; the tests read and write
		// its preferences and grant permissions through it.
		app = (BDIApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void launcherAsksForThePermissionsAndShowsTheLoginWhateverTheAnswers() {
		// With the notice already accepted, the launcher skips the paged notice and goes straight
		// to permissions and the login.
		noticeAccepted();
		launch();
		// Android shows one prompt at a time and refuses the launcher's second request: that one comes on a later start.
		ShadowActivity.IntentForResult prompt = prompt(launcher);
		List<String> asked = Arrays.asList(prompt.intent.getStringArrayExtra(PERMISSION_NAMES));
		assertTrue(asked.containsAll(Arrays.asList(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE)));
		// Every requested permission is answered as denied; the login must be started all the
		// same.
		int[] denied = new int[asked.size()];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		launcher.onRequestPermissionsResult(prompt.requestCode, asked.toArray(new String[0]), denied);
		assertStarted(launcher, ActivityLogin.class);
		// The prompt closes and the launcher resumes: no second prompt and no second login.
		started.pause().resume();
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
		assertNull(nextStarted(launcher));

		// Once location and network are granted, a fresh launch asks only for the Bluetooth and
		// notification permissions, and the assertion also fixes their order.
		shadowOf(app).grantPermissions(asked.toArray(new String[0]));
		launch();
		assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(prompt(launcher).intent.getStringArrayExtra(PERMISSION_NAMES)));
		assertStarted(launcher, ActivityLogin.class);
	}

	@Test
	public void gdprNoticeIsPagedAndAcceptedOnceThenTheLoginShows() {
		// Without noticeAccepted, isFirstOpen defaults to true, so the first GDPR page shows and
		// no screen is started yet.
		launch();
		assertShownOnce(app.getString(R.string.gdpr_text1_page_1));
		assertNull(nextStarted(launcher));

		Button next = launcher.findViewById(R.id.nextButton);
		Button ok = launcher.findViewById(R.id.okButton);
		// The first page is already on screen, so counting starts at 1. Each Next tap adds a page
		// until OK turns visible, which must be on page 9.
		int pages = 1;
		while (ok.getVisibility() != View.VISIBLE) {
			next.performClick();
			idle();
			pages++;
		}
		assertEquals(9, pages);
		assertShownOnce(app.getString(R.string.gdpr_text1_page_9));
		ok.performClick();
		idle();

		// Accepting writes isFirstOpen as false, the same flag noticeAccepted sets directly.
		assertFalse(app.getSharedPreferences(GDPRManager.PREF_NAME, Context.MODE_PRIVATE).getBoolean("isFirstOpen", true));
		assertNull(launcher.findViewById(R.id.pager));
		assertStarted(launcher, ActivityLogin.class);

		// A second launch reads that flag, shows no pager and goes to the login.
		launch();
		assertNull(launcher.findViewById(R.id.pager));
		assertStarted(launcher, ActivityLogin.class);
	}

	@Test
	public void backOnTheGdprNoticeAsksToExit() {
		launch();
		launcher.getOnBackPressedDispatcher().onBackPressed();
		idle();

		// The exit question is an AppCompat dialog rather than a framework AlertDialog, so it is
		// fetched through ShadowDialog.
		androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(launcher.isFinishing());
		assertNull(nextStarted(launcher));
		// Exiting leaves the notice unaccepted, so the next start pages it again.
		assertTrue(app.getSharedPreferences(GDPRManager.PREF_NAME, Context.MODE_PRIVATE).getBoolean("isFirstOpen", true));
	}

	@Test
	public void storedWelderSignsInThroughGroupSubgroupAndSupervisorToMainActivity() throws Exception {
		ActivityLogin login = login("tgrey", "Socket-3318");

		// Position 0 is the only stored welder. Consent comes first, then the group, subgroup and
		// supervisor choices, each found by the text its dialog shows.
		signIn(login, 0, LOCAL_PASSWORD);
		AlertDialog consent = AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_agree));
		click(consent, DialogInterface.BUTTON_POSITIVE);
		choose(AppRun.awaitDialog("Select Group"), "North West");
		choose(AppRun.awaitDialog("Select Subgroup"), "Mains Renewal");
		choose(AppRun.awaitDialog("Select Supervisor"), "Beth Ward");
		AlertDialog confirm = AppRun.awaitDialog("Tom Grey \u25B8 North West \u25B8 Mains Renewal \u25B8 Beth Ward \u25B8 Northern Pipelines Ltd");
		click(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals("Tom Grey", WelderManager.getInstance().getWelder().Name);
		assertEquals("d02ac5e4-2a16-4801-8dd2-0193e5d64e89", WelderManager.getInstance().getProfile().Reference);
		assertStarted(launcher, MainActivity.class);
		// Once MainActivity is started, the login finishes itself.
		assertTrue(login.isFinishing());
	}

	@Test
	public void disagreeingToThePrivacyPolicyDeletesTheWelderAndBlocksTheLogin() throws Exception {
		ActivityLogin login = login("kblack", "Fuse-9921");

		signIn(login, 0, LOCAL_PASSWORD);
		// Disagree is the negative button; the not-consented notice that follows is then
		// confirmed.
		click(AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_disagree)), DialogInterface.BUTTON_NEGATIVE);
		click(AppRun.awaitDialog(app.getString(R.string.user_not_consented)), DialogInterface.BUTTON_POSITIVE);

		// The welder is gone from the store and from the list's adapter, no screen is started, the
		// login stays open, and the server holds no consent for that welder's reference.
		assertEquals(0, WelderManager.getInstance().getWelders().length);
		assertEquals(0, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
		assertNull(nextStarted(launcher));
		assertFalse(login.isFinishing());
		assertFalse(StubServer.consents().containsKey("25339605-d112-4b43-b33e-cf735b779025"));
	}

	@Test
	public void addWelderRefusesEmptyAndUnmatchedFieldsThenDownloadsAndStoresIt() throws Exception {
		ActivityLogin login = login();
		login.findViewById(R.id.add_user_button).performClick();
		ActivityAddUser add = start(login, ActivityAddUser.class);
		View download = add.findViewById(R.id.download_welder_profile);

		// With all four fields empty, download marks each field as required instead of
		// downloading.
		download.performClick();
		for (int id : new int[] {R.id.username, R.id.password, R.id.localpassword, R.id.localpasswordconfirm})
			assertEquals(app.getString(R.string.thisFieldIsRequired), String.valueOf(((EditText) add.findViewById(id)).getError()));
		// The local password and its confirmation differ (1357 against 1375), so the confirmation
		// field gets the error and nothing is stored.
		type(add, "lgreen", "Coupler-4417", "1357", "1375");
		download.performClick();
		assertEquals(app.getString(R.string.passwordsDoNotMatch), String.valueOf(((EditText) add.findViewById(R.id.localpasswordconfirm)).getError()));
		assertEquals(0, WelderManager.getInstance().getWelders().length);

		type(add, "lgreen", "Coupler-4417", "1357", "1357");
		download.performClick();
		// Consent has to be agreed before the downloaded-welder notice shows.
		click(AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_agree)), DialogInterface.BUTTON_POSITIVE);
		click(AppRun.awaitDialog(app.getString(R.string.downloadedWelder)), DialogInterface.BUTTON_POSITIVE);

		assertTrue(add.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		WelderManager.Welder welder = WelderManager.getInstance().getWelders()[0];
		assertEquals("Lucy Green", welder.Name);
		// The stored Password is the local one typed in, not the server password Coupler-4417.
		assertEquals("1357", welder.Password);
		assertEquals(1, welder.Profiles.length);
	}

	@Test
	public void chosenLoginServerIsTheOneTheWelderIsDownloadedFrom() throws Exception {
		ActivityLogin login = login();
		login.findViewById(R.id.add_user_button).performClick();
		ActivityAddUser add = start(login, ActivityAddUser.class);

		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_server));
		idle();
		// The chooser is a DialogFragment tagged selectServer. Its view is read after idle, once
		// the fragment has been added.
		View chooser = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("selectServer")).requireView();
		EditText server = chooser.findViewById(R.id.txt_dialog_login_server_server);
		assertEquals("https://us.service.example", server.getText().toString());
		server.setText("uk.service.example");
		chooser.findViewById(R.id.btn_dialog_login_server_ok).performClick();
		idle();

		type(add, "swood", "Tee-2286", "1357", "1357");
		add.findViewById(R.id.download_welder_profile).performClick();
		click(AppRun.awaitDialog(app.getString(R.string.user_ask_consent_dialog_action_agree)), DialogInterface.BUTTON_POSITIVE);
		click(AppRun.awaitDialog(app.getString(R.string.downloadedWelder)), DialogInterface.BUTTON_POSITIVE);

		assertEquals("https://uk.service.example", WelderManager.getInstance().getWelders()[0].Server);
	}

	@Test
	public void syncDeletesTheWeldersThatTheServerReportsMissingOrDisabled() throws Exception {
		ActivityLogin login = login();
		// Three welders: one downloaded from the server, one stored under a fixed reference, and
		// one under a random UUID the server cannot know. Only the downloaded one survives the
		// sync.
		store(download("jsmith", "Fusion-2041"));
		store(stored("pbrown", "7019382e-89a8-40d9-9b1f-7b06a1813a85"));
		store(stored("gone", UUID.randomUUID().toString()));

		// Refresh runs the sync; the completion toast marks its end.
		login.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		AppRun.waitFor("the app", () -> ShadowToast.showedToast(app.getString(R.string.synchronisationComplete)));

		WelderManager.Welder[] welders = WelderManager.getInstance().getWelders();
		assertEquals(1, welders.length);
		assertEquals("John Smith", welders[0].Name);
		// The sync keeps the surviving welder's local password.
		assertEquals(LOCAL_PASSWORD, welders[0].Password);
		assertEquals(1, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
	}

	@Test
	public void storedWelderHasItsLocalPasswordChangedAndIsDeleted() throws Exception {
		ActivityLogin login = login("jsmith", "Fusion-2041");

		// The change needs the current local password plus the new one typed twice.
		AlertDialog change = contextMenu(login, 0, app.getString(R.string.changePassword));
		((EditText) change.findViewById(R.id.password)).setText(LOCAL_PASSWORD);
		((EditText) change.findViewById(R.id.localpassword)).setText("8642");
		((EditText) change.findViewById(R.id.localpasswordconfirm)).setText("8642");
		click(change, DialogInterface.BUTTON_POSITIVE);
		click(AppRun.awaitDialog(app.getString(R.string.passwordChanged)), DialogInterface.BUTTON_POSITIVE);
		assertEquals("8642", WelderManager.getInstance().getWelders()[0].Password);

		// Delete asks for confirmation; once it is confirmed, the welder leaves both the store and
		// the list.
		click(contextMenu(login, 0, app.getString(R.string.delete)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, WelderManager.getInstance().getWelders().length);
		assertEquals(0, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
	}

	@Test
	public void passwordResetShowsThePublicCodeAndRefusesAWrongCode() throws Exception {
		ActivityLogin login = login("jsmith", "Fusion-2041");

		AlertDialog reset = contextMenu(login, 0, app.getString(R.string.passwordReset));
		String title = String.valueOf(shadowOf(reset).getTitle());
		// The title must be the unlock-code label followed by exactly six digits.
		assertTrue(title, title.matches(app.getString(R.string.unlockCode) + ": \\d{6}"));
		// A private code has three digits and then three more, each group from 100 up: never 000000.
		EditText code = (EditText) shadowOf(reset).getView();
		code.setText("000000");
		click(reset, DialogInterface.BUTTON_POSITIVE);

		assertEquals(app.getString(R.string.invalidUnlockCode), String.valueOf(code.getError()));
		// After a wrong code, the dialog stays open and the local password is unchanged.
		assertTrue(reset.isShowing());
		assertEquals(LOCAL_PASSWORD, WelderManager.getInstance().getWelders()[0].Password);
	}

	@Test
	public void aboutMenuOfTheLoginScreensShowsTheAboutBox() throws Exception {
		ActivityLogin login = login();
		login.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		// The about box is found by the text "View licenses" it shows, and its title is then
		// checked.
		assertEquals(app.getString(R.string.dialog_about_title), String.valueOf(shadowOf(AppRun.awaitDialog("View licenses")).getTitle()));
		// Dismissed before the add screen opens its own about box, so that the two are not
		// confused.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		login.findViewById(R.id.add_user_button).performClick();
		ActivityAddUser add = start(login, ActivityAddUser.class);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
		AlertDialog about = AppRun.awaitDialog("View licenses");
		assertEquals(app.getString(R.string.dialog_about_title), String.valueOf(shadowOf(about).getTitle()));
		// The message must carry the build's version name.
		assertTrue(String.valueOf(shadowOf(about).getMessage()).contains(BuildConfig.VERSION_NAME));
	}

	// Helpers

	/** The GDPR notice accepted on an earlier start. */
	private void noticeAccepted() {
		// Same preference file and key that accepting the notice writes, set to false so that
		// launches skip the notice.
		app.getSharedPreferences(GDPRManager.PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirstOpen", false).commit();
	}

	/** The text shows on the launcher's screen, once. */
	private void assertShownOnce(String text) {
		String shown = AppRun.shownTexts(launcher.getWindow().getDecorView());
		assertTrue(shown.contains(text));
		// Equal first and last index means the text occurs exactly once among the texts shown, so
		// a page is not rendered twice.
		assertEquals(shown.indexOf(text), shown.lastIndexOf(text));
	}

	/** LoginLauncher started from the launcher's intent, as Android starts it. */
	private LoginLauncher launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginLauncher.class);
		// setup() runs create, start, post-create, resume and visible; idle() then runs what those
		// steps posted, such as the permission request.
		started = Robolectric.buildActivity(LoginLauncher.class, main).setup();
		launcher = started.get();
		idle();
		return launcher;
	}

	/** The login screen that the launcher starts. */
	private ActivityLogin login() throws Exception {
		// No welder is stored here, so there is no opening sync to wait for.
		return login(null, null);
	}

	/** The login screen that the launcher starts, with the welder stored (downloaded earlier with the local password). */
	private ActivityLogin login(String username, String serverPassword) throws Exception {
		noticeAccepted();
		launch();
		// The welder is stored before the login screen is built, so that its list and opening sync
		// include it.
		if (username != null)
			store(download(username, serverPassword));
		ActivityLogin login = start(launcher, ActivityLogin.class);
		// The sync that the screen starts with, when there are welders
		if (username != null)
			AppRun.waitFor("the app", () -> ShadowToast.showedToast(app.getString(R.string.synchronisationComplete)));
		return login;
	}

	private WelderManager.Welder download(String username, String serverPassword) throws Exception {
		WelderManager.Welder welder = WelderManager.getInstance().DownloadWelder(launcher.getDefaultServer(), username, serverPassword);
		// The welder's Server is set to the server it was downloaded from, as the add screen does
		// (see chosenLoginServerIsTheOneTheWelderIsDownloadedFrom).
		welder.Server = launcher.getDefaultServer();
		return welder;
	}

	/** A welder as it was stored when it was downloaded. */
	private WelderManager.Welder stored(String username, String reference) {
		// Built without a download, with Name equal to Username and no profiles; only its
		// Reference tells the server who it is.
		WelderManager.Welder welder = new WelderManager.Welder();
		welder.Name = username;
		welder.Username = username;
		welder.Reference = reference;
		welder.Server = launcher.getDefaultServer();
		welder.Profiles = new WelderManager.WelderProfile[0];
		return welder;
	}

	private static void store(WelderManager.Welder welder) throws Exception {
		// Overwrites whatever Password the welder had with LOCAL_PASSWORD before saving.
		welder.Password = LOCAL_PASSWORD;
		WelderManager.getInstance().SaveWelder(welder);
	}

	private static void type(ActivityAddUser add, String username, String password, String localPassword, String confirm) {
		((EditText) add.findViewById(R.id.username)).setText(username);
		((EditText) add.findViewById(R.id.password)).setText(password);
		((EditText) add.findViewById(R.id.localpassword)).setText(localPassword);
		((EditText) add.findViewById(R.id.localpasswordconfirm)).setText(confirm);
	}

	/** Long-presses the welder in the list and picks the item of its context menu; the dialog that it opens. */
	private static AlertDialog contextMenu(ActivityLogin login, int position, String item) {
		ListView list = login.findViewById(R.id.user_list);
		// showContextMenuForChild returns true only when a menu is shown. The menu is an alert
		// dialog; after the item is chosen, the dialog the item opens becomes the latest alert.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		idle();
		choose(ShadowAlertDialog.getLatestAlertDialog(), item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the welder in the list and enters the password. */
	private void signIn(ActivityLogin login, int position, String password) {
		ListView list = login.findViewById(R.id.user_list);
		// The row view comes from the adapter, and the id passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The password question opened by the tap is the latest alert dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_login)).setText(password);
		click(ask, DialogInterface.BUTTON_POSITIVE);
	}

	private <T extends Activity> T start(Activity from, Class<T> type) {
		// assertStarted consumes the started intent. The activity is built from that exact intent,
		// so its extras reach the new screen.
		Intent intent = assertStarted(from, type);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The system's permission prompt that the activity started: there is one at a time. */
	private static ShadowActivity.IntentForResult prompt(Activity activity) {
		List<ShadowActivity.IntentForResult> prompts = new ArrayList<>();
		// Drains every started-for-result intent and keeps those with the permission-request
		// action. A later call therefore sees only prompts started after this one.
		for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()))
				prompts.add(started);
		assertEquals(1, prompts.size());
		return prompts.get(0);
	}

	/** The activity started last, leaving out the system's permission prompts. */
	private static Intent nextStarted(Activity from) {
		// Permission prompts are queued as started activities too. They are skipped, so the result
		// is the next app screen, or null when none was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
			intent = shadowOf(from).getNextStartedActivity();
		return intent;
	}

	private static Intent assertStarted(Activity from, Class<? extends Activity> type) {
		Intent intent = nextStarted(from);
		assertNotNull(intent);
		// Compared by the class name of the intent's component.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button's listener posted before the caller looks at the result.
		idle();
	}

	/** Taps the item of a list dialog (a choice or a context menu) that shows the text. */
	private static void choose(AlertDialog dialog, String item) {
		// Items are compared by String.valueOf and the first match is tapped; when nothing
		// matches, the test fails naming the text.
		Adapter items = shadowOf(dialog).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (String.valueOf(items.getItem(i)).equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("No " + item);
	}

	private static void idle() {
		// Runs every task posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
