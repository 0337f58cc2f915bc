/*
 * Drives the smart form through MainActivity under Robolectric. The @Before signs in through
 * AppRun, pairs a unit, walks through job and bead details, and waits until the form dialog shows;
 * each test then answers, submits, cancels or clears that dialog. The form field holds the dialog
 * that formDialog finds, the shown one containing the dynamic question container. question(i)
 * reads that container's i-th child, so indexes follow the form's question order. waitForAlert
 * waits for any other alert that is showing, optionally with a given message. Answers are checked
 * in the JSON file the form writes under the bead's temporary data path.
 */
package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.objects.BeadDataStatus;
import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Job 20: the signed-in welder's profile carries the "Joint record" smart form (stubs/data/profiles.json). Bead
// details lead to it; it is answered through its own views (scanner, drop-downs, date picker, camera), submitted,
// and its answers are written into the bead's folder as SmartForm_<ref>.json.
@RunWith(RobolectricTestRunner.class)
public class SmartFormJobTest {
	/**
	 * Form reference; it is passed to the saved-file path lookup and names the folder the photos
	 * are stored under.
	 */
	private static final String FORM = "8bb69aa0-0316-4dac-a71a-e7cc2992a1f7";
	/**
	 * Question references, used as the keys of the saved answers JSON.
	 */
	private static final String SITE = "c203553c-178a-4184-86bf-bbe14a4b96d2", TEMPERATURE = "776ea112-84cd-478d-b9b6-eb721c3408ec",
			WEATHER = "037d5610-a7d6-4f72-b3f0-981546e5a3f5", SHELTER = "1f3c4f0e-2a7b-4d6e-8f10-6a2b3c4d5e61",
			CUT_DATE = "5d708192-6ebf-41a2-8d54-ae6f708192a5", PHOTOS = "7f92a3b4-80d1-43c4-8f76-c08192a3b4c7";

	private MainActivity main;
	/**
	 * Replaced whenever the form is shown afresh, for example after Clear.
	 */
	private AlertDialog form;

	// Signs in, connects the unit, passes job and bead details as a welder would; the form opens over the next screen.
	@Before
	public void openTheFormFromBeadDetails() throws Exception {
		AppRun.signIn("jsmith", "Fusion-2041");
		AppRun.pairUnit();
		main = AppRun.startMain(new Intent()).get();
		ListView units = main.findViewById(R.id.picker_accessory_devices);
		// Tapping the first paired unit leads to job details.
		units.performItemClick(units.getChildAt(0), 0, 0);
		AppRun.waitFor("the app", () -> current() instanceof JobDetailsFragment);
		// Next leaves job details, increment_button is tapped once, and the first welding standard
		// is chosen; the bead details' Next is then confirmed, after which the form opens.
		main.findViewById(R.id.next_button).performClick();
		AppRun.idle();
		main.findViewById(R.id.increment_button).performClick();
		main.findViewById(R.id.textview_welding_standard).performClick();
		AppRun.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.idle();
		current().getView().findViewById(R.id.next_button).performClick();
		AppRun.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The assignment inside the condition keeps the found dialog in form.
		AppRun.waitFor("the app", () -> (form = formDialog()) != null);
	}

	@Test
	public void theProfilesFormIsAnsweredAndSavedWithTheBead() throws Exception {
		question(0).findViewById(R.id.scanButton).performClick();
		// The scan button starts the zxing scan action for a result. The scanned text is handed
		// back through receiveResult and becomes the site answer.
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intents.Scan.ACTION, scan.intent.getAction());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "SITE-0042"));
		((EditText) question(1).findViewById(R.id.editText)).setText("12");
		// Weather set to position 2 is saved as 2. Position 2 of question 3 opens a dialog for a
		// new entry, here Gazebo.
		select(2, 2);
		select(3, 2);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView()).setText("Gazebo");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();

		question(4).findViewById(R.id.dateTimeTriggerButton).performClick();
		AppRun.idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so 2 is March and the answer is saved as
		// 2024-03-05.
		picker.updateDate(2024, 2, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

		question(5).findViewById(R.id.capture_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		AppRun.takePhoto(main, camera.intent);

		// Submit first asks for confirmation. The file appears only after that confirmation, and
		// waitFor polls until it exists.
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog submit = waitForAlert(main.getString(R.string.completeSmartFormConfirm));
		submit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File saved = new File(AppRun.app().localData.getBeadDataSmartFormPath(main, BeadDataStatus.Temp, main.bdiDataLogic.getBDIData().getUUID(), FORM));
		AppRun.waitFor("the app", saved::exists);

		assertFalse(form.isShowing());
		JSONObject answers = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals("SITE-0042", answers.getString(SITE));
		assertEquals("12", answers.getString(TEMPERATURE));
		assertEquals(2, answers.getInt(WEATHER));
		assertEquals("Gazebo", answers.getString(SHELTER));
		assertEquals("2024-03-05", answers.getString(CUT_DATE));
		JSONObject photo = answers.getJSONObject(PHOTOS).getJSONArray("collection").getJSONObject(0);
		assertEquals("53.4808", photo.getJSONObject("location").getString("Latitude"));
		// The photo itself sits under
		// files/smartforms/smartform/<form>/photos/<question>/<reference>.jpg and must not be
		// empty.
		File stored = new File(main.getFilesDir(), "smartforms/smartform/" + FORM + "/photos/" + PHOTOS + "/" + photo.getString("reference") + ".jpg");
		assertTrue(stored.length() > 0);
	}

	// Submit with the required site reference empty and no weather picked is refused with the reasons; cancelling
	// then closes the form and stores nothing.
	@Test
	public void anEmptyRequiredAnswerIsRefusedAndACancelledFormStoresNothing() throws Exception {
		((EditText) question(1).findViewById(R.id.editText)).setText("12");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Question 0 is left empty. The refusal has no fixed message, so any new alert over the
		// form is taken.
		AlertDialog refused = waitForAlert(null);
		String reasons = shadowOf(refused).getMessage().toString();
		assertTrue(reasons, reasons.contains("Enter or scan the site reference") && reasons.contains("Select an item from Weather"));
		assertNotNull(((EditText) question(0).findViewById(R.id.editText)).getError());
		assertTrue(form.isShowing());

		// Cancel is the negative button.
		form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertFalse(form.isShowing());
		File folder = new File(AppRun.app().localData.getBeadDataSmartFormPath(main, BeadDataStatus.Temp, main.bdiDataLogic.getBDIData().getUUID(), FORM)).getParentFile();
		String[] files = folder.list();
		// folder.list() is null when the folder was never created; that counts as no files.
		for (String name : files == null ? new String[0] : files) assertFalse(name, name.startsWith("SmartForm_"));
	}

	// Clear empties the form and shows it afresh; an answer entered after that still counts at submit.
	@Test
	public void anAnswerEnteredAfterClearIsKept() throws Exception {
		// Clear asks for confirmation and then shows a new dialog. The wait demands a dialog other
		// than the cleared one, so that question(0) reads the new views.
		form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitForAlert(main.getString(R.string.smartFormClearConfirm)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog cleared = form;
		AppRun.waitFor("the app", () -> (form = formDialog()) != null && form != cleared);
		((EditText) question(0).findViewById(R.id.editText)).setText("SITE-0042");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String reasons = shadowOf(waitForAlert(null)).getMessage().toString();
		// Other reasons may remain; only the site reference must be gone from them.
		assertFalse(reasons, reasons.contains("Enter or scan the site reference"));
	}

	private Fragment current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private AlertDialog formDialog() {
		// Only showing dialogs that hold the question container count; returns null while none is
		// showing.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.dynamic_question_container) != null) return (AlertDialog) shown;
		}
		return null;
	}

	private View question(int index) {
		// The container's children are the question views, in form order.
		return ((ViewGroup) form.findViewById(R.id.dynamic_question_container)).getChildAt(index);
	}

	private void select(int question, int position) throws Exception {
		((Spinner) question(question).findViewById(R.id.spinner)).setSelection(position);
		// Idling lets the selection the spinner was given reach its listener.
		AppRun.idle();
	}

	// The latest alert over the form, once it shows (with the given message, if one is given).
	private AlertDialog waitForAlert(String message) throws Exception {
		AppRun.waitFor("the app", () -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The form itself never matches. contentEquals compares the message as a CharSequence.
			return latest != form && latest.isShowing() && (message == null || message.contentEquals(shadowOf(latest).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

}
