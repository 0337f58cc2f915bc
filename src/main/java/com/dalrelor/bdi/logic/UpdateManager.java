/*
 * Checks on a background thread whether the installed app version is older than the one a remote
 * endpoint reports, and can tell the user with a dialog that links to the store listing.
 * checkForUpdates starts a HasLatestVersion thread, which reports a single boolean through a
 * callback. The wrapper callback posts the dialog to the UI thread, stores the result in the
 * singleton's shared flag under its lock, and then forwards it to the caller's callback on the
 * worker thread. The server's reply is one line of JSON parsed into LatestVersion, and failed
 * requests leave the result at "latest".
 */
package com.dalrelor.bdi.logic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.conf.Config;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.helpers.GsonProvider;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import com.dalrelor.bdi.helpers.TLSSocketFactory;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.Version;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.DateTime;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    private static String getLogTAG() {
        return TAG;
    }

    private static UpdateManager instance;
    /**
     * Result of the last version check. It starts true, so readers see "latest" until a check says
     * otherwise. It is read and written while holding this instance's monitor, because the worker
     * thread writes it.
     */
    private boolean hasLatestVersion;

    private UpdateManager() {
        hasLatestVersion = true;
    }

    /**
     * Creates the single instance lazily on first use, with no locking around the null check.
     */
    public static UpdateManager getInstance() {
        if (instance == null) instance = new UpdateManager();
        return instance;
    }

    public boolean getIsLatestVersion() {
        synchronized (this) {
            return hasLatestVersion;
        }
    }

    /*
    Checks for updates. When silent is set, no dialog is shown if no update is available.
     */
    public void checkForUpdates(final Activity activity, InstallationTrackingData installationTrackingData, final boolean silent, final HasLatestVersionCallback callback) {
        // Returns before starting any thread, so neither the dialog nor the caller's callback
        // runs.
        if (activity == null) {
            return;
        }

        new HasLatestVersion(activity, installationTrackingData, new HasLatestVersionCallback() {
            @Override
            public void hasLatestVersion(final boolean hasLatest) {
                // The dialog has to be built on the UI thread. Posting returns at once, so the
                // flag update and caller callback below may run before the dialog appears.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the dialog if the activity is closing, so it is never attached to
                        // a window that is going away.
                        if (activity.isFinishing()) return;

                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        // Each branch below calls setPositiveButton again, which replaces the OK
                        // button set here.
                        alert.setTitle(R.string.app_name).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null);

                        if (!hasLatest) {
                            alert.setMessage(R.string.update_manager_update_available);

                            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String packageName = activity.getPackageName();
                                    try {
                                        // Tries the store app's market: scheme first. If no app
                                        // handles it, ActivityNotFoundException falls through to
                                        // the web listing URL. The flags open the store in its own
                                        // new task.
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)).setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        try {
                                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                                        } catch (Exception ex) {
                                            Log.e(getLogTAG(), "Error starting activity", ex);
                                        }
                                    } catch (Exception ex) {
                                        Log.e(getLogTAG(), "Error starting activity", ex);
                                    }
                                }
                            });

                            alert.setNegativeButton(R.string.no, null);
                        } else if (silent) {
                            return;
                        } else {
                            alert.setMessage(R.string.update_manager_no_update_available);
                            alert.setPositiveButton(R.string.ok, null);
                        }

                        alert.create().show();
                    }
                });

                synchronized (UpdateManager.this) {
                    UpdateManager.this.hasLatestVersion = hasLatest;
                }

                // Runs on the worker thread, not the UI thread, so callers must post any UI work
                // themselves.
                if (callback != null) {
                    callback.hasLatestVersion(hasLatest);
                }
            }
        }).start();
    }

    /**
     * Filled by GsonProvider's Gson from the server's JSON line. Created is preset to now, so it
     * keeps that value when the JSON has no created value.
     */
    public static class LatestVersion implements Serializable {
        public Date Created;
        public String Version;
        public int NagLevel;
        public int TimeToPatch;
        public String Notes;

        public LatestVersion() {
            // Default to now in case there is no created value given
            this.Created = new Date();
        }

        public Version getVersion() {
            return new Version(Version);
        }

        public DateTime getPatchTime() {
            // Adds TimeToPatch whole days to Created; for example, TimeToPatch 7 gives the instant
            // one week after Created.
            return new DateTime(Created).plusDays(TimeToPatch);
        }
    }

    public enum NagLevel {
        All(0),
        Login(1),
        Weld(2);

        private final int value;

        NagLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Worker thread that performs one GET request. It calls its callback exactly once on every
     * path through run.
     */
    private static class HasLatestVersion extends Thread {
        Context context;
        InstallationTrackingData installationTrackingData;
        HasLatestVersionCallback callback;

        public HasLatestVersion(Context context, InstallationTrackingData installationTrackingData, HasLatestVersionCallback callback) {
            this.context = context;
            this.installationTrackingData = installationTrackingData;
            this.callback = callback;
        }

        @Override
        public void run() {
            // With no network available, it reports "latest" at once and makes no request.
            if (! NetworkHelper.isNetworkAvailable(context.getApplicationContext())) {
                callback.hasLatestVersion(true);
                return;
            }

            // Assume the latest version unless the server reports a newer one
            boolean isLatest = true;

            try {
                // The query carries the current app version and then the tracking parameters. A
                // null installationTrackingData throws here, and the outer catch turns that into
                // "latest".
                Uri.Builder uriBuilder = Uri.parse(Config.VERSION_CHECK_URL.toString()).buildUpon()
                        .appendQueryParameter("version", DeviceInfoHelper.getAppVersion(context));

                uriBuilder = installationTrackingData.appendTrackingParametersQuery(uriBuilder);

                URL url = new URL(uriBuilder.build().toString());
                // Only https connections get the TLSSocketFactory; plain http uses the default
                // socket setup.
                boolean secure = url.getProtocol().equals("https");
                HttpURLConnection conn;
                if (secure)
                    conn = (HttpsURLConnection) url.openConnection();
                else
                    conn = (HttpURLConnection) url.openConnection();

                try {
                    if ( secure ) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());
                    }

                    // Only the connect step has a 5000 ms limit.
                    conn.setConnectTimeout(5000);
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    DataInputStream dis = new DataInputStream(conn.getInputStream());
                    InputStreamReader inputStreamReader = new InputStreamReader(dis);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Only the first line of the body is read, so the JSON must arrive on a single
                    // line.
                    String response = bufferedReader.readLine();
                    dis.close();

                    Log.v(getLogTAG(), String.format("Version check result: %s", isLatest));

                    // An empty or missing body, or any status other than 200, counts as latest.
                    // HttpURLConnection's getInputStream throws for error statuses of 400 and
                    // above, so those end in the outer catch instead.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && response != null && response.length() > 0) {
                        LatestVersion latestVersion = GsonProvider.DefaultGson().fromJson(response, LatestVersion.class);
                        Version current = new Version(DeviceInfoHelper.getAppVersion(context));
                        // Latest when compareTo returns 0 or more, meaning current is not below
                        // the server's version. For example, a current version of 1.2 compared
                        // with a reported 1.3 gives a negative result, so isLatest becomes false.
                        isLatest = current.compareTo(latestVersion.getVersion()) > -1;
                    } else {
                        isLatest = true;
                    }
                } catch (SocketException se) {
                    Log.w(getLogTAG(), "Network timeout", se);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.w(getLogTAG(), "Network failure", e);
            }

            // Any failure leaves isLatest at true, so errors are reported as latest rather than
            // prompting an update. This runs on the worker thread.
            callback.hasLatestVersion(isLatest);
        }
    }

    /**
     * Receives true when the installed version is current or when the check could not finish, and
     * false only when the server reported a newer version.
     */
    public interface HasLatestVersionCallback {
        void hasLatestVersion(boolean hasLatestVersion);
    }
}
