package uk.co.elririx.cphelpers.objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Adds the app's tracking parameters (install id, app, version, build, platform) to a URL's query.
 */
public class NetTracker {

    private final String installID;
    private final String appID;
    private final String version;
    private final String buildNumber;

    public NetTracker(String installID, String appID, String version, String buildNumber) {
        this.installID = installID;
        this.appID = appID;
        this.version = version;
        this.buildNumber = buildNumber;
    }

    /**
     * Always adds parameters, after "?" when the URL has no query yet and after "&" otherwise, so
     * callers may append "&name=value" to the result.
     */
    public String appendToUrl(String url) {
        return url + (url.contains("?") ? "&" : "?")
                + "installid=" + encode(installID)
                + "&app=" + encode(appID)
                + "&version=" + encode(version)
                + "&versionBuild=" + encode(buildNumber)
                + "&platform=Android";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
