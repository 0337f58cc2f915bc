/*
 * Shows MessageBoxHelper dialogs on a resumed Activity and runs the main looper before each look
 * at them. The first test clicks No and checks that only the no callback ran, and with false. The
 * second shows a message from a plain worker thread and finds the dialog on the main looper.
 */
package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The message box's answers and the thread it is shown from.
@RunWith(RobolectricTestRunner.class)
public class MessageBoxHelperTest {

	/**
	 * setup() takes the activity through create, start and resume, so it can show dialogs. JUnit
	 * builds a new one for each test.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void noGoesToTheNoCallback() {
		List<String> answers = new ArrayList<>();
		// Each callback records its own label and the boolean it is given, so the list shows both
		// which one ran and its argument.
		new MessageBoxHelper(activity).showMessageBox("Sure?", ok -> answers.add("yes " + ok), ok -> answers.add("no " + ok));
		// Runs what is queued on the main looper, so a dialog shown from there exists before
		// getLatestAlertDialog looks it up.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one entry: the no callback, given false. The yes callback never ran.
		assertEquals(Arrays.asList("no false"), answers);
	}

	@Test
	public void aMessageFromAThreadWithoutALooperIsShown() throws Exception {
		// A plain Thread has no Looper of its own, so the helper has to show the dialog some other
		// way for it to appear at all.
		Thread worker = new Thread(() -> new MessageBoxHelper(activity).showMessageBox("Done"));
		worker.start();
		// join makes sure the worker has finished before the main looper is idled. Otherwise the
		// dialog could be queued after the idle and never found.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		// The text passed on the worker thread is the message of the dialog that was shown.
		assertEquals("Done", String.valueOf(shadowOf(shown).getMessage()));
	}
}
