/*
 * Starting activity that requests runtime permissions and then hands control to a login library.
 * On each start it asks for permissions suited to the Android version and shows the GDPR dialog,
 * whose callback opens the login. This activity is the LoginManager delegate: it supplies layouts,
 * screen classes, storage and download paths, the server, app details and logging, and it reacts
 * to login completion and cancellation. A single-thread executor lives as long as the activity and
 * is given to the consent plugin.
 */
package com.dalrelor.bdi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dalrelor.bdi.conf.Config;
import com.dalrelor.bdi.objects.Common;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;
import uk.co.elririx.cpcompliance.GDPRManager;
import uk.co.elririx.cphelpers.JointManagerHelper;
import uk.co.elririx.cplogin.AppDetails;
import uk.co.elririx.cplogin.AppUserConsentPlugin;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.cplogin.serializer.WelderSerializer;
import uk.co.elririx.cplogin.ui.ActivityAddUser;
import uk.co.elririx.cplogin.ui.ActivityLogin;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;

@RuntimePermissions
public class LoginLauncher extends AppCompatActivity implements LoginManager.LoginManagerDelegate {
    
    /**
     * One background thread is created with the activity and handed to the consent plugin each
     * time the login is shown.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_launcher);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Permission prompts start before the GDPR dialog; showLogin is reached only through that
        // dialog's callback.
        requestAllPermissions();

        GDPRManager.showGDPRDialog(this, GDPRManager.PREF_NAME, this::askPermissionsFromUserThenShowLogin);
    }

    @Override
    public LoginManager.ActivitySetup getLoginActivitySetup() {
        // The login and add-user screens pair this app's layouts with the library's activity
        // classes.
        return new LoginManager.ActivitySetup(R.layout.fragment_login, ActivityLogin.class);
    }

    @Override
    public LoginManager.ActivitySetup getAddNewUserActivitySetup() {
        return new LoginManager.ActivitySetup(R.layout.fragment_add_new_user, ActivityAddUser.class);
    }

    @Override
    public String getAppPrefsName() {
        return Common.PREFS_NAME;
    }

    @NonNull
    @Override
    public File getWelderRoot() {
        return Common.getWelderRoot(this);
    }

    @Override
    public String getDownloadPath() {
        return Common.getLoginNetTracker(this).appendToUrl(Config.WELDER_HANDLER_URL);
    }

    @Override
    public String getDefaultServer() {
        // The loop leaves the Server of the last welder in the list. An empty list, a null or
        // empty value, or any exception falls back to JointManagerHelper's default.
        String server = null;
        try {
            WelderManager welderManager = WelderManager.getInstance();
            for (WelderManager.Welder welder : welderManager.getWelders()) {
                server = welder.Server;
            }

            if (server == null || server.length() <= 0) {
                server = JointManagerHelper.GetDefaultServer();
            }

            return server;

        } catch (Exception e) {
            return JointManagerHelper.GetDefaultServer();
        }
    }

    @NonNull
    @Override
    public AppDetails getAppDetails() {

        return new AppDetails(Common.AppId, "BDI", Common.getInstallID(this));
    }

    @Override
    public void addLogEntry(String message) {
        Common.log("Login", message);
    }

    @Override
    public boolean isNetworkAvailable() {
        return NetworkHelper.isConnected(this);
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public void loginComplete() {
        // MainActivity is started on top, and this launcher is not finished here.
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void loginActivityCreated(Activity loginActivity) {
    }

    @Override
    public void loginCancelled(Activity loginActivity) {
        // Cancelling the login closes this activity and removes its task.
        finishAndRemoveTask();
    }

    @Override
    public WelderSerializer getSerializer() {
        return null;
    }

    @Override
    public void showAboutScreen(Activity loginActivity) {
        BDIFragmentActivity.showAboutDialog(loginActivity);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the result lets LoginLauncherPermissionsDispatcher match the request code and
        // run the annotated method once its permissions are granted.
        LoginLauncherPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void requestAllPermissions() {
        // The base set is requested on every version. The branch then adds notifications from API
        // 33, Bluetooth connect and scan on API 31 and 32, and legacy Bluetooth at API 30 and
        // below.
        LoginLauncherPermissionsDispatcher.requestPermissionsWithPermissionCheck(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LoginLauncherPermissionsDispatcher.requestPermissionsAndroid33WithPermissionCheck(this);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            LoginLauncherPermissionsDispatcher.requestPermissionsAndroid31WithPermissionCheck(this);
        } else {
            LoginLauncherPermissionsDispatcher.requestBluetoothLegacyAndroidWithPermissionCheck(this);
        }
    }


    @NeedsPermission({
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.VIBRATE
    })
    void requestPermissions() {
        // NULL_OP
    }


    @NeedsPermission({
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    })
    void requestBluetoothLegacyAndroid() {
        // NULL_OP
    }

    @NeedsPermission({
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
    })
    void requestPermissionsAndroid31() {
        // NULL_OP
    }

    @NeedsPermission({
            Manifest.permission.POST_NOTIFICATIONS,
    })
    void requestPermissionsAndroid33() {
        // NULL_OP
    }

    private void askPermissionsFromUserThenShowLogin() {
        showLogin();
    }

    private void showLogin() {

        try {

            // The delegate and the consent plugin are set before showLogin is called. Any
            // exception is printed and swallowed, which leaves this activity showing its own
            // layout.
            LoginManager.getInstance().setDelegate(this);
            LoginManager.getInstance().use(AppUserConsentPlugin.create(executorService));
            LoginManager.getInstance().showLogin(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class CustomWelder extends WelderManager.Welder {
        public String myCustomProperty;
    }

}
