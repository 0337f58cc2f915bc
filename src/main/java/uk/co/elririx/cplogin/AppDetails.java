package uk.co.elririx.cplogin;

import uk.co.elririx.cphelpers.objects.AppIds;

public class AppDetails {
    /// <summary>
    /// The app id.
    /// </summary>
    public final AppIds id;

    /// <summary>
    /// The app name.
    /// </summary>
    public final String appName;

    /// <summary>
    /// The installation identifier.
    /// </summary>
    public final String installationId;

    public AppDetails(AppIds id, String appName, String installationId) {
        this.id = id;
        this.appName = appName;
        this.installationId = installationId;
    }
}
