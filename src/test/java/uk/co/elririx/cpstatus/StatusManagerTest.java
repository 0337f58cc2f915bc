/*
 * Starts a StatusManager's polls for a resumed screen, stops them with unsetContext and counts the
 * "Updating" lines it logs under its tag. The count must not grow over 30 seconds of main-looper
 * time, and a stop() after that must not throw.
 */
package uk.co.elririx.cpstatus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// The status polls for a screen, from setContext until the screen lets go of them.
@RunWith(RobolectricTestRunner.class)
public class StatusManagerTest {

	@Test
	public void unsetContextStopsThePollsAndALaterStopIsHarmless() {
		// The location permissions are granted before the polls start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		StatusManager status = new StatusManager();
		status.setContext(screen, 0, true);
		// Runs the polls queued by setContext before the count is taken.
		shadowOf(Looper.getMainLooper()).idle();

		status.unsetContext(screen);
		// The count after unsetContext is the baseline that no later poll may raise.
		int polls = polls();
		// Moves the looper clock 30 seconds ahead and runs anything that falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(polls, polls());

		status.stop();
	}

	private static int polls() {
		// Each poll logs "Updating" once under the "StatusManager" tag, so the number of such
		// lines is the number of polls.
		return (int) ShadowLog.getLogsForTag("StatusManager").stream().filter(log -> log.msg.equals("Updating")).count();
	}
}
