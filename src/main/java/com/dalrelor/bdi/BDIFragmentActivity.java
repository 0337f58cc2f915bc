/*
 * Serves as the shared base for the app's fragment-hosting screens. On each resume it starts the
 * application's battery and storage receivers and the status listener, runs a version check when
 * the INTERNET permission is held, and requires GPS and network location to be on before it starts
 * the upload service, except on hardware it treats as an emulator. Subclasses swap fragments in
 * R.id.fragment_container through goToFragment, popToFragment and popFragments, which call
 * fragmentChanged once their transactions have run. When a layout has an app_status view, that
 * view shows the StatusManager colour and text and opens a context menu with the about and
 * problems dialogs. Receivers and the status listener are removed in onPause, and the upload and
 * location services are stopped in onDestroy.
 */
package com.dalrelor.bdi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.helpers.IntentHelper;
import com.dalrelor.bdi.logic.StatusManager;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Calendar;
import java.util.UUID;

import permissions.dispatcher.PermissionUtils;

import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * setContentView is never called here, so each subclass sets its own layout; startStatusManager
 * looks for app_status in that layout during onResume.
 */
public abstract class BDIFragmentActivity extends AppCompatActivity
{

    /**
     * Cast in onCreate and used by nearly every method below to reach the services and receivers,
     * so those methods depend on onCreate having run first.
     */
    BDIApplication app;

    /**
     * Stored by onCreateOptionsMenu so setMenuItemVisible can change items later; it stays null
     * until the options menu is first created.
     */
    Menu menu;

    private String getLogTAG()
    {
        return TAG;
    }

    private static final String TAG = BDIFragmentActivity.class.getSimpleName();

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application object is a BDIApplication;
        // activityBound tells it that a screen has been created.
        app = (BDIApplication) getApplication();
        app.activityBound();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.default_activity_actions,
                menu);
        return super.onCreateOptionsMenu(menu);
    }

    protected void onPause()
    {
        super.onPause();
        // Also when the activity is finishing, as onDestroy only stops the services. Receivers
        // stopped here are started again by initialise() in onResume.
        app.stopBatteryLevelReceiever();
        app.stopExternalStorageReceiver();
        // Removes the listener that startStatusManager registered in onResume, so the status text
        // stops updating while the screen is paused.
        stopStatusManager();
    }

    @Override
    protected void onDestroy()
    {
        // Services are stopped before the superclass tears the activity down; the receivers were
        // already stopped in onPause, which runs before onDestroy.
        stopServices();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not only the first, so returning from the location settings screen
        // repeats the GPS and network checks; the boolean result is ignored here.
        initialise();
    }

    protected void stopServices()
    {
        app.unbindUploadService();
        app.locationService.stopService();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the app_status view gets the status actions menu; startStatusManager registers that
        // view for context menus.
        if (v.getId() == R.id.app_status)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.app_status_actions,
                    menu);
        }
        super.onCreateContextMenu(menu,
                v,
                menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // action_about is in both the context menu and the options menu and opens the same
            // dialog from each.
            case R.id.action_about:
                showAboutDialog();
                return true;
            case R.id.action_view_problems:
                showProblemsDialog();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_contact_support:
                app.phoneSupport(this);
                return true;
            case R.id.action_check_for_updates:
                // A user-triggered version check; its two flags are the reverse of those passed by
                // the automatic check in initialise.
                app.checkIfLatestVersion(this, getInstallationTrackingData(), false, true);
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        super.onActivityResult(requestCode,
                resultCode,
                data);
        // Result code 10000 means this screen should close as well: the code is passed on as this
        // activity's own result before it finishes, so a caller that is also one of these screens
        // closes in turn.
        if (resultCode == 10000)
        {
            // Finishing
            setResult(10000);
            finish();
        }

        // Checked even after the branch above has called finish, since finish does not end this
        // method; a cancelled request 1001 shows the Play services dialog.
        if (requestCode == 1001)
        {
            if (resultCode == RESULT_CANCELED)
            {
                showPlayServicesUnavailableDialog();
            }
        }
    }

    protected void setMenuItemVisible(int id,
                                      boolean visible)
    {
        // Does nothing until onCreateOptionsMenu has stored the menu, and ignores ids that the
        // menu does not contain.
        if (menu == null)
        {
            return;
        }

        MenuItem item = menu.findItem(id);
        if (item != null)
        {
            item.setVisible(visible);
        }
    }

    protected void fragmentChanged()
    {
        // Called by popFragments, goToFragment and popToFragment after their transactions have
        // run; an override should call super to keep this scheduler call.
        app.startResetWelderUpdateScheduler(true);
    }

    protected boolean initialise()
    {
        // The version check needs network access, so it runs only when the INTERNET permission is
        // held.
        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.INTERNET))
        {
            app.checkIfLatestVersion(this, getInstallationTrackingData(), true, false);
        }

        app.startBatteryLevelReceiver();

        app.startExternalStorageReceiver(new BDIApplication.ExternalStorageUpdatedCallback()
        {
            @Override
            public void onExternalStorageStateUpdated(boolean isExternalStorageAvailable, boolean isExternalStorageWritable)
            {

                // The callback can arrive after the screen has begun finishing, and in that case
                // no dialog is shown.
                if (BDIFragmentActivity.this.isFinishing())
                {
                    return;
                }

                // Any dialog already up is dismissed first, so at most one storage dialog exists
                // at a time.
                if (BDIFragmentActivity.this.externalStorageStateDialog != null && BDIFragmentActivity.this.externalStorageStateDialog.isShowing())
                {
                    BDIFragmentActivity.this.externalStorageStateDialog.dismiss();
                }

                // A new dialog appears only when storage is missing or read-only; when both flags
                // are true, the old dialog is simply closed.
                if (!isExternalStorageAvailable || !isExternalStorageWritable)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BDIFragmentActivity.this);
                    builder.setTitle(R.string.dialog_external_storage_not_available_or_writable_title)
                            .setMessage(R.string.dialog_external_storage_not_available_or_writable_message)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // OK asks the application to re-check storage; because the
                                    // dialog cannot be cancelled, this button is the only way to
                                    // close it.
                                    BDIFragmentActivity.this.app.updateExternalStorageState();
                                }
                            });
                    BDIFragmentActivity.this.externalStorageStateDialog = builder.create();
                    BDIFragmentActivity.this.externalStorageStateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Clearing the field on dismissal keeps null meaning that no storage
                            // dialog is showing, which the check above relies on.
                            BDIFragmentActivity.this.externalStorageStateDialog = null;
                        }
                    });
                    BDIFragmentActivity.this.externalStorageStateDialog.show();
                }
            }
        });

        // Registered before the location checks, so the status display stays live even when
        // initialise returns false.
        startStatusManager(this);

        // Hardware names that the code treats as an emulator skip both location checks, as the log
        // line says; on other hardware a disabled provider returns false before the upload service
        // starts.
        if (!Build.HARDWARE.contains("goldfish") && !Build.HARDWARE.contains("ranchu"))
        {
            // Because of the &&, checkLocationServicesEnabled runs only once GPS is on, so each
            // resume shows at most one location dialog; with GPS and network both off, only the
            // GPS dialog appears.
            if (!(checkGPSEnabled() && checkLocationServicesEnabled()))
            {
                return false;
            }
        }
        else
        {
            Log.w(getLogTAG(), "Assuming emulator. Disabling Google play check!");
        }

        if (PermissionUtils.hasSelfPermissions(this, Manifest.permission.INTERNET))
        {
            // Reached only when both location checks pass or on emulator hardware, and only with
            // the INTERNET permission.
            app.startUploadServiceIfRequired();
        }

        return true;

    }

    /**
     * Debug aid that logs the entry count and each entry's name, which goToFragment sets to the
     * fragment's class name.
     */
    public static void displayBackStack(FragmentManager manager)
    {
        final String TAG = "Backstack log";

        int backStackEntryCount = manager.getBackStackEntryCount();

        Log.d(TAG, "There are " + backStackEntryCount + " entries");

        for (int i = 0; i < backStackEntryCount; i++)
            Log.d(TAG, "entry " + i + ": " + manager.getBackStackEntryAt(i)
                    .getName());
    }

    public void popFragments()
    {
        Log.d(getLogTAG(), "Popping fragments' backtack");
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount == 0)
        {
            return;
        }
        // Walks from the top entry down to index 1. Popping entry i inclusively removes it and
        // anything above it, so each pass drops one entry and entry 0 stays; with three entries,
        // passes for i = 2 and i = 1 leave only the first.
        for (int i = backStackCount - 1; i > 0; i--)
        {
            try
            {
                FragmentManager.BackStackEntry backEntry = getSupportFragmentManager().getBackStackEntryAt(i);
                // popBackStackImmediate runs now instead of queueing, so the next pass reads the
                // already shortened stack.
                getSupportFragmentManager().popBackStackImmediate(backEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction()
                        .commit();
            }
            catch (IllegalStateException e)
            {
                // A pop that fails with IllegalStateException is logged, and the loop moves on to
                // the next lower entry.
                Log.w(getLogTAG(), "Caught exception whilst popping fragments", e);
            }
        }

        // Reached only when the stack was not empty; the early return above skips fragmentChanged.
        fragmentChanged();
    }

    /**
     * Navigate to the appropriate fragment
     */
    public void goToFragment(final boolean allowBack, final Fragment fragment)
    {
        try
        {
            // A failed location update is swallowed so that navigation still goes ahead.
            app.updateLocation();
        }
        catch (Exception ex)
        {
            // Do nothing
        }
        goToFragment(allowBack, true, fragment);
    }

    public void goToFragment(final boolean allowBack, final boolean allowBackOverride, final Fragment fragment)
    {

        Log.d(getLogTAG(), "Switching to fragment " + fragment);

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so callers on any thread can navigate.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The finishing check happens when the block runs, not when it was posted, so a
                // screen that closed in the meantime is left alone.
                if (BDIFragmentActivity.this.isFinishing())
                {
                    return;
                }

                BDIFragmentActivity.displayBackStack(getSupportFragmentManager());
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The fully qualified class name serves as both the fragment tag and the back
                // stack entry name; popToFragment depends on this, since it looks fragments up by
                // entry name.
                String classTag = fragment.getClass()
                        .getName();
                if (allowBack)
                {

                    fragmentTransaction.replace(R.id.fragment_container, fragment, classTag);
                    // With allowBack, Back undoes this replace and shows the previous fragment
                    // again.
                    fragmentTransaction.addToBackStack(classTag);

                }
                else
                {

                    // Pop all
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // The pop above is only queued and runs before this replace at
                    // executePendingTransactions, so the new fragment ends up alone with an empty
                    // stack; for example, stack [A, B] and goToFragment(false, C) leave C shown
                    // with nothing to go back to.
                    fragmentTransaction.replace(R.id.fragment_container, fragment, classTag);
                }

                // Commit the transaction
                fragmentTransaction.commit();

                // Runs the queued pop and this commit now, so fragmentChanged and
                // getCurrentFragment see the new fragment.
                getSupportFragmentManager().executePendingTransactions();

                fragmentChanged();
            }
        });

    }

    public void popToFragment(Fragment fragment)
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getFragments() == null)
        {
            return;
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Walks from the top entry down. Each popBackStack call is queued, not run at once, so
        // every entry above the target queues one pop. The pops run at executePendingTransactions
        // below. If no entry matches the fragment's tag, every entry is popped.
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--)
        {
            Fragment currentFragment = fm.findFragmentByTag(fm.getBackStackEntryAt(i)
                    .getName());
            // An entry whose fragment cannot be found by name is logged and skipped: it is neither
            // popped nor treated as the target, and the walk continues below it.
            if (currentFragment == null)
            {
                Log.w(getLogTAG(), "Current fragment null");
            }
            else
            {
                // Compares tags, so the target must already have been added with a tag; with
                // goToFragment's tags, popping to B over stack [A, B, C] queues one pop for C,
                // stops at B and leaves [A, B].
                if (!currentFragment.getTag()
                        .equals(fragment.getTag()))
                {
                    fm.popBackStack();
                }
                else
                {
                    break;
                }
            }
        }
        // Commit the transaction
        fragmentTransaction.commit();

        // Runs the queued pops now, so fragmentChanged sees the fragment left on top.
        fm.executePendingTransactions();

        fragmentChanged();
    }

    // Show the system GPS preferences
    public void showSystemGPSpreferences()
    {
        Log.d(getLogTAG(), "Showing GPS preferences");
        // Request code 101 has no branch in onActivityResult; on return, onResume runs initialise,
        // which repeats the location checks.
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 101);
    }

    /**
     * A cancellable dialog whose OK button only closes it; onActivityResult opens it for a
     * cancelled request 1001.
     */
    private void showPlayServicesUnavailableDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_gps_unavailable)
                .setTitle(R.string.gps_unavailable)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok,
                        null);
        builder.create()
                .show();
    }

    /**
     * Shared by both location checks, each of which dismisses whatever this holds before it may
     * show its own, so only one location dialog is up at a time.
     */
    Dialog gpsDialog = null;
    /**
     * Null whenever no storage dialog is showing; the dismiss listener set in initialise resets
     * it.
     */
    private Dialog externalStorageStateDialog = null;

    public Boolean checkGPSEnabled()
    {

        if (this.gpsDialog != null)
        {
            this.gpsDialog.dismiss();
        }

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {

            // If the intent is not available to handle showing the GPS settings then present a different dialog
            Boolean gpsSettingsAvailable = IntentHelper.isIntentAvailable(this, Settings.ACTION_LOCATION_SOURCE_SETTINGS);

            // Not cancellable, so Back cannot dismiss it; Cancel finishes the activity instead of
            // letting the user carry on with GPS off.
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_gps_disabled_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            BDIFragmentActivity.this.finish();
                        }
                    });

            // Without a settings screen the dialog keeps only Cancel, so the user's one choice is
            // to close the screen.
            if (gpsSettingsAvailable)
            {
                builder.setMessage(R.string.dialog_gps_disabled_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showSystemGPSpreferences();
                            }
                        });
            }
            else
            {
                builder.setMessage(R.string.dialog_gps_missing);
            }

            this.gpsDialog = builder.create();
            this.gpsDialog.show();
            // Returning false stops initialise before the upload service starts; the dialog stays
            // up until the user picks a button.
            return false;
        }

        return true;
    }

    public Boolean checkLocationServicesEnabled()
    {

        if (this.gpsDialog != null)
        {
            this.gpsDialog.dismiss();
        }

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checks the network location provider, a setting separate from GPS; initialise reaches
        // this only after the GPS check has passed.
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            this.gpsDialog = builder.setTitle(R.string.dialog_gps_location_service_disabled)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setMessage(R.string.dialog_gps_location_service_disabled_message)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            BDIFragmentActivity.this.finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Both checks open the same location settings screen, and returning
                            // from it re-runs both checks through onResume.
                            showSystemGPSpreferences();
                        }
                    })
                    .create();
            this.gpsDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Registered for StatusManager's status-changed broadcast in startStatusManager and removed in
     * onPause; each broadcast reads the current status and recolours the app_status view.
     */
    private final BroadcastReceiver statusChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Layouts without an app_status view ignore the broadcast.
            TextView appStatus = findViewById(R.id.app_status);
            if (appStatus != null)
            {
                StatusManager.StatusTypes statusType = StatusManager.getInstance()
                        .getStatusType();

                // A status type without a case below leaves the view as it was, since the switch
                // has no default.
                switch (statusType)
                {
                    case Amber:
                        appStatus.setBackgroundColor(getResources().getColor(R.color.COLOR_DARK_ORANGE));
                        appStatus.setText(String.format("\u26a0 %s", getResources().getText(R.string.statusOrange)));
                        break;
                    case Red:
                        appStatus.setBackgroundColor(getResources().getColor(R.color.COLOR_DARK_RED));
                        appStatus.setText(String.format("\u26d4 %s", getResources().getText(R.string.statusRed)));
                        break;
                    case Green:
                        appStatus.setBackgroundColor(getResources().getColor(R.color.COLOR_DARK_GREEN));
                        appStatus.setText(String.format("\u2713 %s", getResources().getText(R.string.statusGreen)));
                        break;
                }
            }
        }
    };

    /**
     * Does nothing on layouts without app_status: no context menu, broadcast listener or
     * StatusManager registration is set up there.
     */
    private void startStatusManager(Activity activity)
    {
        TextView appStatus = findViewById(R.id.app_status);
        if (appStatus != null)
        {
            registerForContextMenu(appStatus);

            // Local broadcasts stay inside the app's process and are delivered on the main thread,
            // so the receiver can touch views directly.
            LocalBroadcastManager.getInstance(this).registerReceiver(this.statusChanged, new IntentFilter(StatusManager.ACTION_STATUS_CHANGED));
            // The activity and the application's location service are handed to the StatusManager
            // singleton again on every resume.
            StatusManager.getInstance()
                    .registerContext(activity);
            StatusManager.getInstance()
                    .registerLocationService(app.getLocationService());
        }
    }

    private void stopStatusManager()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChanged);
    }

    /* Retrieve an instance of the current fragment */
    protected Fragment getCurrentFragment(int containerId)
    {
        // Returns null when nothing is in the given container.
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    protected void showAboutDialog()
    {
        showAboutDialog(this);
    }

    /**
     * Also serves the login screens, which are not BDIFragmentActivity screens.
     */
    static void showAboutDialog(final Activity activity)
    {
        // The device's current year is the last format argument of the about message, after the
        // version name and the build.
        int yearTo = Calendar.getInstance()
                .get(Calendar.YEAR);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(activity.getResources().getString(R.string.dialog_about_title));
        builder.setMessage(String.format(
                activity.getResources().getString(R.string.dialog_about_message),
                BuildConfig.VERSION_NAME,
                DeviceInfoHelper.getAppVersionBuild(),
                yearTo));
        builder.setNegativeButton(activity.getResources().getText(R.string.ok).toString(), null);
        // Unlike the other labels, this button text is a fixed English string rather than a
        // resource.
        builder.setNeutralButton("View licenses", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                showLicenses(activity);
            }
        });

        builder.create()
                .show();
    }

    private static void showLicenses(Activity activity)
    {
        // Opens the licence list for the libraries bundled with the app, leaving out the one
        // library id listed.
        new LibsBuilder()
                .withAboutAppName(activity.getString(R.string.app_name))
                .withLicenseDialog(true)
                .withLicenseShown(true)
                .withExcludedLibraries("org_permissionsdispatcher__permissionsdispatcher_annotation")
                .start(activity);
    }

    protected void showProblemsDialog()
    {
        // Flags are refreshed before reading, so the text reflects the current state rather than
        // the last broadcast.
        StatusManager.getInstance()
                .updateStatusFlags();
        String alertMessage = StatusManager.getInstance()
                .toString();

        // An empty StatusManager text means there is nothing to report, so the green status
        // wording is shown instead.
        if (alertMessage.length() == 0)
        {
            alertMessage = getResources().getString(R.string.statusGreen);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancellable, so only OK closes it.
        builder.setTitle(getResources().getText(R.string.app_name)
                .toString())
                .setMessage(alertMessage)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setPositiveButton(getResources().getText(R.string.ok)
                        .toString(), null)
                .create()
                .show();
    }

    /**
     * Get installation tracking data
     *
     * @return tracking data for the current welder, if any
     */
    InstallationTrackingData getInstallationTrackingData()
    {
        // With no welder, null is passed and the factory gets no id; a Reference that is not in
        // UUID form makes UUID.fromString throw IllegalArgumentException.
        WelderManager.Welder welder = app.welderManager.getWelder();
        return InstallationTrackingDataFactory.getInstallationTrackingData(this,
                welder == null ? null : UUID.fromString(welder.Reference));
    }

}
