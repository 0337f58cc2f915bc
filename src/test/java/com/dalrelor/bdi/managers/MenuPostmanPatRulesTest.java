/*
 * Runs PostmanPat against StubServer for one known welder, with its files kept under a temporary
 * folder and its delegate releasing a semaphore, so poll() blocks until a poll ends. The read-flag
 * test polls, marks message 2 read through saveMessage and polls again; the unread view (true)
 * then holds only id 1, while the full view (false) keeps both. The delegate test needs one permit
 * from each of three polls, the last one for a welder reference that is random. The joint test
 * goes through the dashboard adapter's ViewModel and PostmanPatJoint.canBeCutOut, not through a
 * poll.
 */
package com.dalrelor.bdi.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrelor.bdi.adapters.DashboardJointsDataAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;
import uk.co.elririx.cplogin.managers.WelderManager;

// The rules under Messages and the mail icon (jobs 31 to 33): read flags kept across polls, the delegate
// told of every finished poll, and which joints can be confirmed as cut out.
@RunWith(RobolectricTestRunner.class)
public class MenuPostmanPatRulesTest {
    /** jsmith in stubs/data/welders.json; the message handler holds two messages for him. */
    private static final String WELDER = "6de7309f-82e3-4943-a7eb-f13e8a220251";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so messages and read
     * flags stored by one test never reach another.
     */
    @Rule
    public final TemporaryFolder root = new TemporaryFolder();
    /**
     * Starts with no permits. The delegate adds one for each finished poll and poll() takes one,
     * so if the delegate were called twice, the next poll() would return before its own poll
     * ended.
     */
    private final Semaphore polls = new Semaphore(0);
    private PostmanPat postmanPat;

    @Before
    public void postBoxOfOneWelder() {
        StubServer.start();
        // The second argument is the identity function, so any URL that PostmanPat passes through
        // it comes back unchanged.
        postmanPat = new PostmanPat(root::getRoot, url -> url);
        PostmanPat.PostmanPatSettings settings = new PostmanPat.PostmanPatSettings();
        settings.LogTag = "Test";
        // Only the welder whose two messages the server holds. The delegate test later replaces
        // this array through getSettings().
        settings.KnownWelders = new WelderManager.Welder[] {welder(WELDER)};
        postmanPat.setSettings(settings);
        // Each call of the delegate releases one permit, and poll() waits for exactly that.
        postmanPat.setDelegate(polls::release);
    }

    @Test
    public void aMessageMarkedReadStaysReadAfterTheNextPoll() throws Exception {
        poll();
        // Both messages start unread, and id 2 comes before id 1.
        assertEquals("[2, 1]", ids(postmanPat.getMessages(WELDER, true)));
        PostmanPat.PostmanPatMessage message = postmanPat.getMessages(WELDER, true)[0];
        message.Read = true;
        // The flag set on the object is stored by saveMessage. The next unread query then leaves
        // id 2 out.
        postmanPat.saveMessage(WELDER, message);
        assertEquals("[1]", ids(postmanPat.getMessages(WELDER, true)));

        // The poll fetches the two messages again, and id 2 must still count as read afterwards.
        poll();
        assertEquals("[1]", ids(postmanPat.getMessages(WELDER, true)));
        // false asks for all messages, read ones included, so both ids come back. With true only
        // the unread id 1 is left.
        assertEquals("[2, 1]", ids(postmanPat.getMessages(WELDER, false)));
    }

    // The Messages refresh spinner and the mail icon wait on this call.
    @Test
    public void theDelegateIsToldOfEveryFinishedPollAlsoWithNothingNewOrAFailure() throws Exception {
        poll();
        // This second poll brings nothing beyond what the first one stored, but it must still call
        // the delegate.
        poll();
        // No welder has a random UUID as its reference, and the settings object is changed in
        // place rather than set again.
        postmanPat.getSettings().KnownWelders = new WelderManager.Welder[] {welder(UUID.randomUUID().toString())};
        // If this poll did not call the delegate, tryAcquire would time out after 20 seconds and
        // the test would fail.
        poll();
        // Once the last poll has reported back, nothing may be left running.
        assertFalse(postmanPat.isBusy());
    }

    @Test
    public void onlyAPendingNonConformantJointCanBeCutOut() {
        // status(confirmation, conformant) joins the action text and the cut-out menu title. Only
        // (-1, 0) gives the title "Cut-out confirmation"; the other three pairs give a null title,
        // so they have no menu entry.
        assertEquals("\u26a0 Action required: Cut-out confirmation", status(-1, 0));
        assertEquals("Pending confirmation: null", status(-1, 1));
        assertEquals("Cut-out confirmed: null", status(0, 0));
        assertEquals("Acceptable \u2713: null", status(1, 0));
        // Confirmation -1 with conformant status 0 is the pair that can be cut out, while a
        // conformant status of -1 blocks it.
        assertTrue(joint(-1, 0).canBeCutOut());
        assertFalse(joint(-1, -1).canBeCutOut());
    }

    private void poll() throws InterruptedException {
        postmanPat.checkForNewMessagesNow();
        // The 20-second bound makes a poll that never reports fail the test instead of hanging it.
        assertTrue("the poll did not end", polls.tryAcquire(20, TimeUnit.SECONDS));
    }

    private static WelderManager.Welder welder(String reference) {
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Reference = reference;
        return welder;
    }

    /**
     * Keeps the order of the array, so "[2, 1]" means id 2 came first.
     */
    private static String ids(PostmanPat.PostmanPatMessage[] messages) {
        List<Long> ids = new ArrayList<>();
        for (PostmanPat.PostmanPatMessage message : messages)
            ids.add(message.Id);
        return ids.toString();
    }

    /**
     * Each joint gets a new Ref and the current time, so only the two statuses differ between
     * calls.
     */
    private static PostmanPat.PostmanPatJoint joint(int confirmation, int conformant) {
        PostmanPat.PostmanPatJoint joint = new PostmanPat.PostmanPatJoint();
        joint.Ref = UUID.randomUUID().toString();
        joint.Created = new Date();
        joint.ConfirmationStatus = confirmation;
        joint.ConformantStatus = conformant;
        return joint;
    }

    /** The dashboard row's action and its cut-out menu entry. */
    private static String status(int confirmation, int conformant) {
        // Create builds the same row the dashboard shows for the joint.
        DashboardJointsDataAdapter.ViewModel row = DashboardJointsDataAdapter.ViewModel.Create(joint(confirmation, conformant));
        return row.actionStatus + ": " + row.cutOutMenuTitle;
    }
}
