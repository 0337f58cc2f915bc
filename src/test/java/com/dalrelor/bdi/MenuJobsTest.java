package com.dalrelor.bdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalrelor.bdi.adapters.DashboardJointsDataAdapter;
import com.dalrelor.bdi.adapters.ListComplexAdapter;
import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;
import com.dalrelor.bdi.helpers.HttpHelper;
import com.dalrelor.bdi.helpers.ZipHelper;
import com.dalrelor.bdi.logic.BluetoothManager;
import com.dalrelor.bdi.managers.PostmanPat;
import com.dalrelor.bdi.objects.BDIDataUploadResult;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.FileBrowserItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import stubs.BdiUnit;
import stubs.ShadowLocationServices;
import stubs.StubServer;
import uk.co.elririx.cpcompliance.GDPRFragment;
import uk.co.elririx.cplogin.managers.WelderManager;

// The menu jobs (notes/jobs.md 28 to 34 and 40) from MainActivity's menu and the screens and dialogs
// it opens, with the server and unit stand-ins; the run answers the camera as the phone's app would.
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
	/**
	 * Set in start. Tests change its fields before connect(), for example the firmware versions
	 * that decide the update offer.
	 */
	private BdiUnit unit;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		AppRun.signIn("jsmith", "Fusion-2041");
		unit = AppRun.pairUnit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = AppRun.startMain(new Intent());
		main = controller.get();
		// The update check at start offers 1.19.0: not now.
		click(AppRun.waitForDialog("A new version of the app is available. Download it now?"), DialogInterface.BUTTON_NEGATIVE);
	}

	// Job 28: the catalogue is downloaded, 2.4.1.0 is offered over the unit's 2.3.0.0, its image passes
	// the SHA-1 check and goes to the unit in its bootloader, and the app is back at device selection.
	@Test
	public void firmwareUpdateFromTheMenuInstallsTheOfferedImage() throws Exception {
		// The unit's versions are set before connect(), so they are in place when the app reaches
		// the unit.
		unit.fwVersion = "2.3.0.0";
		unit.blVersion = "1.2.0";
		connect();
		menu(R.id.action_check_for_control_box_updates);
		// Robolectric only records the request for a result, so the test builds
		// FirmwareUpdateActivity itself from that intent and later hands its result back to main.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<FirmwareUpdateActivity> screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, request).setup();
		FirmwareUpdateActivity update = screen.get();
		// Agreeing to the first prompt leads to the catalogue download and to the offer awaited
		// next.
		click(AppRun.dialog("No firmware downloaded"), DialogInterface.BUTTON_POSITIVE);

		AlertDialog offer = AppRun.waitForDialog("Firmware update available");
		String details = shadowOf(offer).getMessage().toString();
		// The message opens with both versions in order: the unit's first, then the offered one.
		assertTrue(details, details.startsWith("Unit firmware: 2.3.0.0\nNew firmware: 2.4.1.0\n"));
		click(offer, DialogInterface.BUTTON_POSITIVE);
		// Away and back while the image goes to the unit: no second prompt, so no second check or update.
		screen.pause().stop().restart().start().resume();
		AppRun.idle();
		// After the pause and resume, no second download prompt may appear.
		assertNull(AppRun.dialog("Download firmware"));
		click(AppRun.waitForDialog("Update complete"), DialogInterface.BUTTON_POSITIVE);
		// The unit must hold exactly the bytes of the hex file found in the stubs.data directory.
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.data"), "bdi-2.4.1.0.hex").toPath()), unit.getImage());
		assertEquals(BdiUnit.Mode.NORMAL, unit.getMode());
		assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());

		// Delivers the update screen's RESULT_OK to main, which must then show device selection
		// with the unit disconnected.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		AppRun.idle();
		assertTrue(fragment() instanceof SelectBluetoothDeviceFragment);
		assertEquals(BluetoothManager.ConnectionState.Disconnected, AppRun.app().getBDIManager().getConnectionState());
	}

	// Job 29: the data browser lists the status folders, a folder's beads, a bead's summary, and says
	// when a folder is empty.
	@Test
	public void dataBrowserShowsFoldersBeadsAndABeadsSummary() throws Exception {
		BeadData bead = new BeadData();
		// The bead number and machine serial set here come back as summary rows below.
		bead.setBeadNumber(42);
		bead.getBDIHardwareInformation().setBDIID("M-100");
		AppRun.app().localData.saveBDIData(AppRun.app(), BeadDataStatus.Pending, bead);
		// The upload service counts the errored beads, which makes their (empty) folder.
		AppRun.app().localData.getBDIDataCount(AppRun.app(), BeadDataStatus.Error);

		menu(R.id.action_data_browser);
		DataBrowserActivity browser = Robolectric.buildActivity(DataBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Top-level folders are listed by name, so Error comes before Pending.
		assertEquals(Arrays.asList("Error: 0 items", "Pending: 1 items"), files(browser));
		open(browser, "Pending");
		assertEquals(Arrays.asList(bead.getUUID() + ": 1 items"), files(browser));
		open(browser, bead.getUUID().toString());
		ListView summary = current(browser).getView().findViewById(R.id.listview_bead_data_view_summary);
		List<String> rows = new ArrayList<>();
		// Each summary row is either a section header String or an item, flattened to "Title:
		// Caption" so the rows can be compared as text.
		for (int i = 0; i < summary.getAdapter().getCount(); i++) {
			Object row = summary.getAdapter().getItem(i);
			rows.add(row instanceof String ? (String) row : ((ListComplexAdapter.ListComplexAdapterItem) row).Title + ": " + ((ListComplexAdapter.ListComplexAdapterItem) row).Caption);
		}
		assertEquals(Arrays.asList("General", "UUID: " + bead.getUUID(), "Bead number: 42"), rows.subList(0, 3));
		// Row 3 lies between the two checked ranges and is not checked.
		assertEquals(Arrays.asList("Completed date: Not completed", "Machine", "Serial: M-100"), rows.subList(4, 7));

		browser.onBackPressed();
		// Two Backs go from the summary to the Pending listing and then to the top level.
		browser.onBackPressed();
		AppRun.idle();
		open(browser, "Error");
		// An empty folder is answered with a dialog rather than an empty listing.
		assertNotNull(AppRun.dialog("No files found."));
	}

	// Job 30: Retry failed uploads puts every errored bead back in Pending and says how many.
	@Test
	public void retryFailedUploadsQueuesTheErroredBeadsAgain() throws Exception {
		BeadData first = new BeadData(), second = new BeadData();
		AppRun.app().localData.saveBDIData(AppRun.app(), BeadDataStatus.Error, first);
		// Two beads are saved straight into Error, so the retry has exactly two to move.
		AppRun.app().localData.saveBDIData(AppRun.app(), BeadDataStatus.Error, second);

		menu(R.id.action_retry_errored);

		assertEquals("2 failed uploads queued again", ShadowToast.getTextOfLatestToast());
		// Compared as sets, because the order in which Pending returns the beads is not checked.
		assertEquals(new HashSet<>(Arrays.asList(first.getUUID(), second.getUUID())),
				new HashSet<>(AppRun.app().localData.getBeadDataInStatus(AppRun.app(), BeadDataStatus.Pending)));
		// After the retry no bead may remain in Error.
		assertTrue(AppRun.app().localData.getBeadDataInStatus(AppRun.app(), BeadDataStatus.Error).isEmpty());
	}

	// Job 31: the dashboard lists the welder's joints from the server (today's as new welds, older ones
	// in the archive) and the messages tab its messages (unread as new); a refresh ends; a message opened
	// is shown and marked read; Mark all read empties the new messages; a joint opens on the portal.
	@Test
	public void messagesAndDashboardFromTheMenu() throws Exception {
		UUID today = uploadBead(new Date(), false);
		// One bead is completed now and one seven days ago, so they land in different dashboard
		// views.
		UUID lastWeek = uploadBead(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)), false);
		Messages messages = openMessages(today);
		// The first view holds only today's joints; picker position 1 must show both.
		assertFalse(joints(messages).contains(lastWeek.toString()));
		messages.jointpicker.setSelection(1);
		AppRun.idle();
		assertTrue(joints(messages).containsAll(Arrays.asList(today.toString(), lastWeek.toString())));
		assertEquals(Arrays.asList("Bead checks on the A59 job", "Winter working"), titles(messages));

		SwipeRefreshLayout spinner = messages.findViewById(R.id.refresh_messages);
		// Calls the refresh handler directly. The spinner must be on at once and then go off by
		// itself, which waitFor checks.
		messages.onRefresh();
		assertTrue(spinner.isRefreshing());
		AppRun.waitFor("the refresh to end", () -> !spinner.isRefreshing());

		ListView list = messages.findViewById(R.id.messagelist);
		// The row shows when the message was made (13:15 UTC) on the 24-hour clock, in the phone's time zone.
		assertEquals(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.parse("2024-05-06T13:15:00Z")),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.element_field_1)).getText().toString());
		// Clicking the first new message opens it in the "Open Message" dialog, whose WebView must
		// hold the message body.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppRun.idle();
		AlertDialog shown = AppRun.dialog("Open Message");
		assertTrue(shadowOf((WebView) shown.findViewById(R.id.messages_element_webview)).getLastLoadData().data.contains("before</b> removing the clamp"));
		click(shown, DialogInterface.BUTTON_POSITIVE);
		// Closing the dialog marks the message read, so only one title is left among the new
		// messages.
		assertEquals(Arrays.asList("Winter working"), titles(messages));
		messages.messagepicker.setSelection(1);
		AppRun.idle();
		// Position 1 of the message picker shows read and unread alike, so both titles come back.
		assertEquals(Arrays.asList("Bead checks on the A59 job", "Winter working"), titles(messages));
		messages.messagepicker.setSelection(0);
		shadowOf(messages).clickMenuItem(R.id.action_markall);
		AppRun.idle();
		// After Mark all read, the new-messages view is empty and shows its empty view.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, messages.findViewById(R.id.messages_empty).getVisibility());

		chooseInJointMenu(messages, today, "Open");
		// The joint's UID comes from PostmanPat, and the viewed address must end with it.
		int uid = AppRun.app().postmanPat.getJoint(welder(), today.toString()).UID;
		Intent portal = shadowOf(messages).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, portal.getAction());
		assertEquals(Uri.parse("https://portal.example/joints/" + uid), portal.getData());
	}

	// Job 32: a failed joint is confirmed as cut out with comments, the return switch and the photo that
	// it needs (refused without one); the server takes it and the dashboard shows it confirmed.
	@Test
	public void aFailedJointIsConfirmedAsCutOutWithItsPhoto() throws Exception {
		// Uploaded as failed, so the dashboard offers the joint for cut-out confirmation.
		UUID failed = uploadBead(new Date(), true);
		// The welder is at the unit: the screens on the way take a location fix.
		ShadowLocationServices.setLocation(53.4808, -2.2426, 8f, System.currentTimeMillis());
		connect();
		Messages messages = openMessages(failed);
		int uid = AppRun.app().postmanPat.getJoint(welder(), failed.toString()).UID;

		chooseInJointMenu(messages, failed, "Cut-out confirmation");
		AlertDialog cutOut = AppRun.dialog("Cut-out " + uid);
		((EditText) cutOut.findViewById(R.id.cutoutComments)).setText(" Cut 200 mm either side ");
		((Switch) cutOut.findViewById(R.id.cutoutReturn)).setChecked(false);
		// Confirming without a photo is refused with a warning. Dismissing the warning reopens the
		// cut-out dialog with the comments kept, and nothing reaches the server.
		click(cutOut, DialogInterface.BUTTON_POSITIVE);
		click(AppRun.dialog("No photos have been taken for this weld yet"), DialogInterface.BUTTON_POSITIVE);
		cutOut = AppRun.dialog("Cut-out " + uid);
		assertEquals(" Cut 200 mm either side ", ((EditText) cutOut.findViewById(R.id.cutoutComments)).getText().toString());
		assertTrue(StubServer.confirmations().get(failed.toString()) == null);

		// The photo button starts a camera request, which takePhoto answers.
		cutOut.findViewById(R.id.cutoutPhoto).performClick();
		takePhoto(messages);
		cutOut = AppRun.dialog("Cut-out " + uid);
		// The tick on the button shows a photo is attached, and the return switch keeps the off
		// state set earlier.
		assertEquals("Add photo \u2713", ((Button) cutOut.findViewById(R.id.cutoutPhoto)).getText().toString());
		assertFalse(((Switch) cutOut.findViewById(R.id.cutoutReturn)).isChecked());
		click(cutOut, DialogInterface.BUTTON_POSITIVE);
		// A second confirmation is asked for before anything is posted.
		click(AppRun.dialog("Are you sure you want to confirm this joint as cut out?"), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitForDialog("Cut-out completed OK");

		// The posted JSON carries the joint UID, the comments with their outer spaces trimmed, the
		// switch, the welder, the latitude of the location fix set above, and the photo as MIME
		// Base64.
		JsonObject posted = JsonParser.parseString(StubServer.confirmations().get(failed.toString())).getAsJsonObject();
		assertEquals(uid, posted.get("JRID").getAsInt());
		assertEquals("Cut 200 mm either side", posted.get("Comments").getAsString());
		assertFalse(posted.get("Return").getAsBoolean());
		assertEquals(welder(), posted.get("Welder").getAsString());
		assertEquals("53.4808", posted.get("Lat").getAsString());
		byte[] photo = Base64.getMimeDecoder().decode(posted.get("Image").getAsString());
		// The decoded photo must read as an image 16 pixels wide.
		assertEquals(16, ImageIO.read(new java.io.ByteArrayInputStream(photo)).getWidth());
		AppRun.waitFor("the dashboard to show the cut-out", () -> "Cut-out confirmed".equals(joint(messages, failed).actionStatus));
		// Once confirmed, the joint's row no longer carries a cut-out menu title.
		assertNull(joint(messages, failed).cutOutMenuTitle);
	}

	// Job 32, refused: another phone confirmed the joint first, so the server refuses this one; the reason
	// shows and the cut-out opens again with its photo.
	@Test
	public void aRefusedCutOutSaysWhyAndKeepsTheConfirmation() throws Exception {
		UUID failed = uploadBead(new Date(), true);
		Messages messages = openMessages(failed);
		int uid = AppRun.app().postmanPat.getJoint(welder(), failed.toString()).UID;
		chooseInJointMenu(messages, failed, "Cut-out confirmation");
		AppRun.dialog("Cut-out " + uid).findViewById(R.id.cutoutPhoto).performClick();
		takePhoto(messages);
		// A competing confirmation for the same joint, posted straight to the URL the app itself
		// uses, so the joint is no longer awaiting a cut-out when the app's own post arrives.
		String other = "{\"JRID\":" + uid + ",\"Welder\":\"" + welder() + "\",\"Image\":\"/9g=\"}";
		HttpHelper.get().newCall(new Request.Builder().url(AppRun.app().postmanPat.createUrlProvider().messageHandler().setCutoutConfirmation().url())
				.post(RequestBody.create(other, MediaType.parse("application/json"))).build()).execute().close();

		click(AppRun.dialog("Cut-out " + uid), DialogInterface.BUTTON_POSITIVE);
		click(AppRun.dialog("Are you sure you want to confirm this joint as cut out?"), DialogInterface.BUTTON_POSITIVE);
		// The server's reason appears in the failure dialog; after it is dismissed the cut-out
		// dialog opens again.
		click(AppRun.waitForDialog("Cut-out confirmation failed: Joint " + uid + " is not awaiting a cut-out"), DialogInterface.BUTTON_POSITIVE);
		// The photo taken before the refusal is still attached.
		assertEquals("Add photo \u2713", ((Button) AppRun.dialog("Cut-out " + uid).findViewById(R.id.cutoutPhoto)).getText().toString());
	}

	// Job 33: the mail icon shows the unread messages found by the poll at resume, and turns plain once
	// they have been read.
	@Test
	public void theMailIconShowsUnreadMessages() throws Exception {
		// Icons are compared by the resource they were made from, read through the drawable's
		// shadow.
		AppRun.waitFor("the unread mail icon", () -> mailIcon() == R.drawable.baseline_mail_available_white_18);
		Messages messages = openMessages(null);
		shadowOf(messages).clickMenuItem(R.id.action_markall);
		messages.finish();
		// Finishing Messages and pausing and resuming main runs the poll again, which must now
		// find nothing unread.
		controller.pause().resume();
		AppRun.waitFor("the plain mail icon", () -> mailIcon() == R.drawable.baseline_mail_white_24);
	}

	// Job 34: reset unit and select device while connected, then policies (read only), the test crash
	// and logout at device selection.
	@Test
	public void smallMenuActions() throws Exception {
		connect();
		// Logout is hidden while a unit is connected.
		assertFalse(main.menu.findItem(R.id.action_logout).isVisible());
		menu(R.id.action_reset_unit);
		AppRun.waitFor("the reset toast", () -> "Unit reset".equals(ShadowToast.getTextOfLatestToast()));
		menu(R.id.action_select_device);
		assertTrue(fragment() instanceof SelectBluetoothDeviceFragment);
		assertEquals(BluetoothManager.ConnectionState.Disconnected, AppRun.app().getBDIManager().getConnectionState());
		// Rebuilds the options menu so it reflects the disconnected state: logout shown, select
		// device hidden.
		main.invalidateOptionsMenu();
		AppRun.idle();
		assertTrue(main.menu.findItem(R.id.action_logout).isVisible());
		assertFalse(main.menu.findItem(R.id.action_select_device).isVisible());

		menu(R.id.action_policies);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(GDPRFragment.TAG));
		Button ok = main.findViewById(R.id.okButton);
		// Pages through the policies with Next until the OK button shows, then OK must close the
		// policies fragment.
		while (ok.getVisibility() != View.VISIBLE) {
			main.findViewById(R.id.nextButton).performClick();
			AppRun.idle();
		}
		ok.performClick();
		AppRun.idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag(GDPRFragment.TAG));

		// The test crash is thrown out of the menu handler; reaching fail means no exception was
		// thrown.
		try {
			menu(R.id.action_test_crash);
			fail("no test crash");
		} catch (RuntimeException e) {
			assertEquals("Test crash", e.getMessage());
		}

		menu(R.id.action_logout);
		// Logout starts LoginLauncher and finishes main.
		assertEquals(LoginLauncher.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	// Job 40: Contact support dials the support number; About shows the version, and View licenses opens
	// the licences of the libraries.
	@Test
	public void contactSupportAndAboutWithItsLicences() throws Exception {
		// The phone is reported to have telephony, so Contact support offers to dial.
		shadowOf(AppRun.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		menu(R.id.action_contact_support);
		click(AppRun.dialog("Phone support now?"), DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+440000000000"), dial.getData());

		menu(R.id.action_about);
		AlertDialog about = AppRun.dialog("About BlueBox");
		assertTrue(shadowOf(about).getMessage().toString().startsWith("BlueBox\nVersion 1.18.1 (build "));
		// The neutral button of the About dialog is View licenses.
		click(about, DialogInterface.BUTTON_NEUTRAL);
		Intent licences = shadowOf(main).getNextStartedActivity();
		assertEquals(LibsActivity.class.getName(), licences.getComponent().getClassName());
		LibsActivity screen = Robolectric.buildActivity(LibsActivity.class, licences).setup().get();
		RecyclerView list = screen.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView);
		// The licence list fills in later, so the test waits until it holds more than 10
		// libraries.
		AppRun.waitFor("the libraries", () -> list.getAdapter().getItemCount() > 10);
	}

	// Helpers

	private void connect() throws Exception {
		// Taps the first device in the picker and waits until the job details screen replaces
		// device selection.
		ListView devices = main.findViewById(R.id.picker_accessory_devices);
		shadowOf(devices).performItemClick(0);
		AppRun.waitFor("job details", () -> fragment() instanceof JobDetailsFragment);
	}

	private void menu(int id) {
		// Calls the menu handler directly with the item from main's own menu, so only items
		// present in that menu can be chosen.
		main.onOptionsItemSelected(main.menu.findItem(id));
		AppRun.idle();
	}

	private Fragment fragment() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private int mailIcon() {
		// The resource id the current messages icon was created from, as compared in the mail icon
		// test.
		return shadowOf(main.menu.findItem(R.id.action_messages).getIcon()).getCreatedFromResId();
	}

	private static String welder() {
		// The signed-in welder's reference, which uploadBead parses as a UUID.
		return WelderManager.getInstance().getWelder().Reference;
	}

	/** A finished bead of the signed-in welder, zipped and posted as UploadService does, and then removed from the phone. */
	private static UUID uploadBead(Date completed, boolean failed) throws Exception {
		// Saves the bead as Pending, zips its folder into a sibling .zip and uploads it, asserting
		// Success. Then it deletes the zip and the local copy, so the bead exists only on the
		// server and reaches the app only through the dashboard.
		BDIApplication app = AppRun.app();
		BeadData bead = new BeadData();
		bead.setWelder(UUID.fromString(welder()));
		bead.setCompletedDate(completed);
		bead.setFailed(failed);
		bead.getBeadParameters().setWeldNumber(12);
		app.localData.saveBDIData(app, BeadDataStatus.Pending, bead);
		File folder = new File(app.localData.getBDIDataPath(app, BeadDataStatus.Pending, bead.getUUID()));
		File zip = new File(folder.getParent(), bead.getUUID() + ".zip");
		assertTrue(ZipHelper.zipFileAtPath(folder, zip));
		assertEquals(BDIDataUploadResult.Success, app.remoteData.uploadNewBDIData(app, bead.getUUID(), zip,
				InstallationTrackingDataFactory.getInstallationTrackingData(app, bead.getWelder())));
		zip.delete();
		app.localData.deleteBeadData(app, BeadDataStatus.Pending, bead.getUUID());
		return bead.getUUID();
	}

	/** Messages from the menu, once its lists are bound (and hold the joint, when one is given). */
	private Messages openMessages(UUID joint) throws Exception {
		// Waits until the joints list has an adapter and, when a joint is given, until that joint
		// appears in it, so the tests start from a bound dashboard.
		menu(R.id.action_messages);
		Messages messages = Robolectric.buildActivity(Messages.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppRun.waitFor("the post box", () -> ((ListView) messages.findViewById(R.id.pendingjobs)).getAdapter() != null
				&& (joint == null || joint(messages, joint) != null));
		return messages;
	}

	private static List<String> joints(Messages messages) {
		List<String> references = new ArrayList<>();
		ListView list = messages.findViewById(R.id.pendingjobs);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			references.add(((DashboardJointsDataAdapter.ViewModel) list.getAdapter().getItem(i)).reference);
		return references;
	}

	private static DashboardJointsDataAdapter.ViewModel joint(Messages messages, UUID reference) {
		ListView list = messages.findViewById(R.id.pendingjobs);
		// Returns null when the joint is not listed, which the wait in openMessages relies on.
		int row = joints(messages).indexOf(reference.toString());
		return row < 0 ? null : (DashboardJointsDataAdapter.ViewModel) list.getAdapter().getItem(row);
	}

	private static List<String> titles(Messages messages) {
		List<String> titles = new ArrayList<>();
		ListView list = messages.findViewById(R.id.messagelist);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((PostmanPat.PostmanPatMessage) list.getAdapter().getItem(i)).Title);
		return titles;
	}

	/** Taps the joint's row and picks the item of the context menu that opens. */
	private static void chooseInJointMenu(Messages messages, UUID reference, String item) {
		ListView list = messages.findViewById(R.id.pendingjobs);
		int row = joints(messages).indexOf(reference.toString());
		// getChildAt counts only the rows on screen, so the row's position is offset by the first
		// visible one.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		AppRun.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks every menu item whose text matches; with no match nothing happens.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);
		AppRun.idle();
	}

	/** Answers the camera request that the activity made. */
	private static void takePhoto(Activity activity) throws Exception {
		// Takes main's or Messages' latest request for a result and checks it is a camera capture
		// before answering it.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		AppRun.takePhoto(activity, capture);
	}

	private static Fragment current(DataBrowserActivity browser) {
		return browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The listed files as "name: description". */
	private static List<String> files(DataBrowserActivity browser) {
		List<String> files = new ArrayList<>();
		// Reads the listing in whichever fragment is current, as "name: description" for each
		// adapter item.
		ListView list = current(browser).getView().findViewById(R.id.listview_file_browser);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileBrowserItem item = (FileBrowserItem) list.getAdapter().getItem(i);
			files.add(item.getName() + ": " + item.getDescription());
		}
		return files;
	}

	private static void open(DataBrowserActivity browser, String name) {
		ListView list = current(browser).getView().findViewById(R.id.listview_file_browser);
		// Clicks each entry whose name matches; the current fragment is looked up because opening
		// replaces it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileBrowserItem) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
		AppRun.idle();
	}

	private static void click(AlertDialog dialog, int button) {
		// A missing dialog fails here with a message instead of a NullPointerException on
		// getButton.
		assertNotNull("no such dialog", dialog);
		dialog.getButton(button).performClick();
		AppRun.idle();
	}
}
