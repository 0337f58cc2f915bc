/*
 * Checks NetTracker.appendToUrl: it starts a query string or joins the one already there, and
 * always adds the same encoded parameters in a fixed order.
 */
package uk.co.elririx.cphelpers.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// LoginLauncher's welder download path is NetTracker.appendToUrl(WELDER_HANDLER_URL) followed by
// Common's "&appid=…", and cplogin's WelderManager then adds "?" or "&" by whether a "?" is there.
public class NetTrackerTest {

    /**
     * The arguments are an install id, an app name, an empty version and a build.
     */
    private final NetTracker tracker = new NetTracker("abc123xyz0", "BDI", "", "1.18.1");

    @Test
    public void startsTheQueryOrJoinsTheOneThere() {
        String fresh = tracker.appendToUrl("https://uk.service.example/welders");
        assertTrue(fresh, fresh.startsWith("https://uk.service.example/welders?installid=abc123xyz0&"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // "?" characters; here it must be exactly 1.
        assertEquals(1, fresh.split("\\?", -1).length - 1);

        // A URL that already has a query gets "&" instead of a second "?".
        String joined = tracker.appendToUrl("https://uk.service.example/welders?operation=get_welder");
        assertTrue(joined, joined.startsWith("https://uk.service.example/welders?operation=get_welder&installid=abc123xyz0&"));
        assertEquals(1, joined.split("\\?", -1).length - 1);
    }

    @Test
    public void alwaysAddsItsParametersEncoded() {
        String url = new NetTracker("id 1", "BDI", "1.0 beta", "7").appendToUrl("x");
        // Spaces are form-encoded as "+": "id 1" becomes "id+1" and "1.0 beta" becomes "1.0+beta".
        // The order is installid, app, version, versionBuild, then platform=Android.
        assertEquals("x?installid=id+1&app=BDI&version=1.0+beta&versionBuild=7&platform=Android", url);
    }
}
