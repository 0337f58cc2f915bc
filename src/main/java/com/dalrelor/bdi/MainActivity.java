/*
 * Drives one bead at a time on a Bluetooth-connected unit by moving the user through a stack of
 * fragments. The steps are device selection, job details, bead details with an optional smart
 * form, photos before the bead, a lever check and bead issue, live data, the operator's result,
 * optional photos after, and finalisation. Fragments report back through the listener methods
 * implemented here, which update the shared BDIDataLogic and push or pop to the next fragment.
 * Replies from the unit arrive on callbacks, so UI work is posted with runOnUiThread and skipped
 * once the activity is finishing. selectDeviceFragmentFinished must run before any bead step,
 * because it hands the connected BDIManager to the application and to BDIDataLogic.
 */
package com.dalrelor.bdi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.helpers.DateHelper;
import com.dalrelor.bdi.helpers.FileHelper;
import com.dalrelor.bdi.helpers.StringHelper;
import com.dalrelor.bdi.interfaces.WeldingStandard;
import com.dalrelor.bdi.logic.BDIDataLogic;
import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.logic.BluetoothManager;
import com.dalrelor.bdi.logic.FirmwareUpdateLogic;
import com.dalrelor.bdi.logic.OperatorBeadResultManager;
import com.dalrelor.bdi.logic.WeldingStandardManager;
import com.dalrelor.bdi.managers.PostmanPat;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BDIMode;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.BeadInfo;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.BootloaderInformation;
import com.dalrelor.bdi.objects.Common;
import com.dalrelor.bdi.objects.GalleryPhoto;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.OperatorBeadResult;
import com.dalrelor.bdi.objects.Photo;
import com.dalrelor.bdi.objects.SuppliedParameters;
import com.dalrelor.bdi.objects.Version;
import com.dalrelor.bdi.weldingstandards.Custom;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import uk.co.elririx.cpcompliance.GDPRManager;
import uk.co.elririx.dynamicviewbuilder.helpers.BitmapHelper;
import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.interfaces.ISmartFormEventListener;
import uk.co.elririx.smartforms.interfaces.ISmartFormLocationProvider;
import uk.co.elririx.smartforms.interfaces.ISmartFormsLogger;
import uk.co.elririx.smartforms.model.SmartForm;
import uk.co.elririx.smartforms.model.SmartFormQuestion;
import uk.co.elririx.smartforms.model.SmartFormResult;
import uk.co.elririx.smartforms.repository.SmartFormDefaultFileSystemRepository;

/**
 * Implements the listener interfaces of every fragment and dialog it shows, so each screen hands
 * its result back here and this activity alone decides which fragment comes next. It is also the
 * image compressor and location provider for the smart form repository, and the delegate that
 * PostmanPat notifies about new messages.
 */
@SuppressWarnings("RedundantTypeArguments")
public class MainActivity extends BDIFragmentActivity implements SelectBluetoothDeviceFragment.OnFragmentFinishedListener, LiveDataUpdateFragment.OnPhotoRequestedListener, LiveDataUpdateFragment.OnFragmentFinishedListener, JobDetailsFragment.OnFragmentFinishedListener, BeadDetailsFragment.BeadDetailsFragmentListener, TakePhotoFragment.OnTakePhotoSelectedListener, TakePhotoFragment.OnFragmentFinishedListener, SelectWeldingStandardDialogFragment.ManageWeldingStandardsListener, SelectWeldingStandardDialogFragment.WeldingStandardSelectedListener, AddWeldingStandardDialogFragment.AddWeldingStandardFinishedListener, PostmanPat.PostmanPatDelegate, SmartFormDefaultFileSystemRepository.ISmartFormImageCompressor, ISmartFormLocationProvider {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Passed to SmartFormManager as its request code. onActivityResult sends any non-scan result
     * with this code to the manager before it looks at the photo (104) and firmware (105) codes.
     */
    private static final int SMART_FORM_REQUEST_CODE = 666;

    /**
     * Says which field the next barcode scan fills. The request methods set it to 203 (project
     * reference), 200 (optional data 1), 201 (optional data 2) or 202 (machine serial number).
     * onActivityResult reads it and then resets it to null, so null means no scan is pending.
     */
    private Integer lastBarcodeScanItem;

    BluetoothManager bluetoothConnectionManager;

    SelectBluetoothDeviceFragment selectBluetoothDeviceFragment;
    LiveDataUpdateFragment liveDataUpdateFragment;
    JobDetailsFragment jobDetailsFragment;
    SelectWeldingStandardDialogFragment selectWeldingStandardDialogFragment;
    AddWeldingStandardDialogFragment addWeldingStandardDialogFragment;
    TakePhotoFragment takePhotoFragment;

    /**
     * Set by bluetoothDisconnected when a disconnect arrives while the activity is stopped.
     * onResume replays the disconnect once and clears the flag.
     */
    Boolean bluetoothStateChangedUnhandled = false;

    BDIDataLogic bdiDataLogic;
    /**
     * Stage of the photos currently being taken. goToTakePhotoFragment sets it; addTakenPhoto uses
     * it to file each new photo and takePhotoFragmentFinished uses it to pick the next step.
     */
    Photo.PhotoType takePhotoFragmentPhotoType;
    WeldingStandardManager weldingStandardManager;
    /**
     * Synchronized list of the alert dialogs shown through addTrackedDialog, so that a disconnect
     * can dismiss all of them at once. Each dialog removes itself through its dismiss listener.
     */
    List<AlertDialog> trackedDialogs;
    BeadDetailsFragment beadDetailsFragment;

    /**
     * The one progress dialog on screen. showProgressDialog dismisses the previous one before
     * creating a new one, and onStop dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * ASSISTED when the launching intent carried supplied parameters, otherwise MANUAL. The mode
     * changes the finalise message and what finaliseFinished does.
     */
    private BDIMode bdiMode;
    /**
     * File the camera app writes into. takePhotoRequested sets it, and addTakenPhoto imports it
     * when request 104 returns RESULT_OK.
     */
    private File tempImagePath;
    SmartFormManager smartFormManager;
    Repository smartFormRepository;
    /**
     * True from onStop until the next onResume. While it is set, bluetoothDisconnected only
     * records the disconnect instead of changing fragments.
     */
    Boolean activityStopped;
    /**
     * Token returned by captureFormData for the smart form started most recently.
     */
    SmartFormManager.AlertDisposeToken disposeCurrentForm;
    /**
     * Reference of the last smart form whose capture completed with answers or with Cancelled
     * false.
     */
    private String lastSmartFormReference;

    // Registered for welder changes; nothing is done with them here
    private final BroadcastReceiver onWelderUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * The inner CheckLeverStateAsyncTask declares its own getLogTAG, so calls inside that task log
     * under the task's tag, not this one.
     */
    private String getLogTAG() {
        return TAG;
    }
    /**
     * The steps run in a fixed order. The dialog list and scan state are ready before any callback
     * can fire. The mode is decided from the extra before BDIDataLogic is built, because that
     * constructor takes the same supplied parameters. initFragments must run before goToFragment,
     * because it creates the device selection fragment shown first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activityStopped = false;
        trackedDialogs = Collections.synchronizedList(new ArrayList<>());
        lastBarcodeScanItem = null;

        // Get bluetooth connection manager and set handler for updating UI on state change
        bluetoothConnectionManager = new BluetoothManager(this, new Handler(new Handler.Callback() {
            @SuppressWarnings("NullableProblems")
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    BluetoothManager.ConnectionState state = (BluetoothManager.ConnectionState) msg.obj;
                    Log.d(getLogTAG(), "Bluetooth state changed to: " + state);
                    switch (state) {
                        case Connected:
                            updateMenuItemVisibility();
                            return true;
                        case Disconnected:
                            updateMenuItemVisibility();
                            bluetoothDisconnected();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        }));

        Intent intent = getIntent();

        // A missing extra gives null here and selects MANUAL mode. Any supplied parameters switch
        // the activity to ASSISTED.
        SuppliedParameters suppliedParameters = (SuppliedParameters)intent.getSerializableExtra("BDI_SUPPLIED_PARAMETERS");
        if (suppliedParameters != null) {
            bdiMode = BDIMode.ASSISTED;
        } else {
            bdiMode = BDIMode.MANUAL;
        }

        // The welder and profile are read from WelderManager once, at creation, and handed to
        // BDIDataLogic along with the local data store.
        bdiDataLogic = new BDIDataLogic(getApplicationContext(), app.localData, WelderManager.getInstance().getWelder(), WelderManager.getInstance().getProfile(), suppliedParameters);
        weldingStandardManager = new WeldingStandardManager();
        initFragments();
        goToFragment(false, selectBluetoothDeviceFragment);
    }
    /**
     * Called each time the menu is about to be shown, so the connect and logout items always match
     * the current Bluetooth state.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        updateMenuItemVisibility();
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true. Ids not listed fall through to the superclass. The crash
        // item throws an unchecked exception on the UI thread.
        int id = item.getItemId();
        if (id == R.id.action_check_for_control_box_updates) {
            // A null bootloader argument makes goToFirmwareUpdateActivity send false as the
            // BOOTLOADER_INFORMATION extra.
            goToFirmwareUpdateActivity(null);
            return true;
        } else if (id == R.id.action_data_browser) {
            goToBrowseDataActivity();
            return true;
        } else if (id == R.id.action_logout) {
            goToLogin();
            return true;
        } else if (id == R.id.action_policies) {
            GDPRManager.showPolicies(this);
            return true;
        }else if (id == R.id.action_select_device) {
            goToSelectDevice();
            return true;
        } else if (id == R.id.action_reset_unit) {
            resetUnit();
            return true;
        } else if (id == R.id.action_retry_errored) {
            retryErroredData();
            return true;
        }else if (id == R.id.action_messages) {
            goToMessages();
            return true;
        }else if (id == R.id.action_test_crash) {
            throw new RuntimeException("Test crash");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every return to the foreground.
     */
    @Override
    public void onResume() {
        // Cleared before the replay below. While activityStopped is true, bluetoothDisconnected
        // would only set the pending flag again and return.
        activityStopped = false;
        super.onResume();

        if (bluetoothStateChangedUnhandled)
        {
            bluetoothStateChangedUnhandled = false;
            bluetoothDisconnected();
        }
        // The receiver is registered here and unregistered in onPause, so it gets welder change
        // broadcasts only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                onWelderUpdated,
                new IntentFilter(RefreshWeldersAsyncTask.MESSAGE_WELDER_CHANGED_ACTION));
        // Refreshes PostmanPat's known welders and asks it to check for messages on each resume.
        setupPostmanPat();
    }
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onWelderUpdated);
    }
    @Override
    public void onStop() {
        // Nulling the field after dismissing it means a dismissProgressDialog posted later finds
        // null and logs a warning, rather than acting on a dialog from before the stop.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        activityStopped = true;
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Disconnects only when a connection is up. The disconnect broadcast receiver is always
        // unregistered before the activity goes away.
        if (bluetoothConnectionManager.checkBluetoothConnected()) {
            bluetoothConnectionManager.disconnect();
        }
        bluetoothConnectionManager.unregisterBroadcastReceiverDisconnected();
        super.onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scan result is handled only when it is non-null and the result code is RESULT_OK.
        // Every other result, including a cancelled scan, falls through to the request-code checks
        // in the else branch.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && resultCode == RESULT_OK) {
            // handle scan result
            Log.v(TAG, String.format(
                    "Got scan result %s", scanResult.getContents()));
            if (lastBarcodeScanItem == null) {
                Log.w(getLogTAG(), "Barcode scan item null, can't set value");
            } else {
                // The numbers match those set by projectBarcode (203), optional data 1 (200),
                // optional data 2 (201) and beadDetailsRequestBarcode (202). The target fragment
                // is checked for null because it is created only when its screen is first shown.
                switch (lastBarcodeScanItem) {
                    case 203:
                        if (jobDetailsFragment != null)
                            jobDetailsFragment.setProjectRef(scanResult.getContents(), true);
                        break;
                    case 200:
                        if (jobDetailsFragment != null)
                            jobDetailsFragment.setOptionalData1(scanResult.getContents(), true);
                        break;
                    case 201:
                        if (jobDetailsFragment != null)
                            jobDetailsFragment.setOptionalData2(scanResult.getContents(), true);
                        break;
                    case 202:
                        if (beadDetailsFragment != null)
                            beadDetailsFragment.setMachineSerialNumber(scanResult.getContents(), true);
                        break;
                    default:
                        Log.w(getLogTAG(), String.format("Unknown barcode scan item %d", lastBarcodeScanItem));
                }
            }
            // Reset after every successful scan. A later scan result with no new request then
            // reaches the null warning instead of filling the previous field again.
            lastBarcodeScanItem = null;
        } else {
            // 104 is the camera request from takePhotoRequested. 105 is the firmware update
            // request from goToFirmwareUpdateActivity. SMART_FORM_REQUEST_CODE is a smart form's
            // camera or scanner.
            if (requestCode == SMART_FORM_REQUEST_CODE && smartFormManager != null) {
                smartFormManager.onActivityResult(requestCode, resultCode, data);
                return;
            }
            if (requestCode == 104) {
                Log.v(getLogTAG(), "Take photo activity returned, result was " + resultCode);
                // A photo is imported only when the camera reports success and a target file was
                // set. A cancelled capture leaves the bead data as it was.
                if (resultCode == RESULT_OK && tempImagePath != null) {
                    addTakenPhoto();
                }
                return;
            } else if (requestCode == 105) {
                Log.v(getLogTAG(), "Firmware update activity returned");
                if (resultCode == RESULT_OK) {
                    // Only a successful update sends the user back to device selection, so the
                    // unit can be reconnected. Any other result keeps the current screen.
                    goToSelectDevice();
                }
                return;
            }
            // else handle other activity results
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onBackPressed() {
        // Back is allowed only when stage is NoData or NotIssued. For example, with stage
        // BeadIssued on the photo screen, back shows the dialog below. The one exception is
        // PreBeadPhotosCompleted on TakePhotoFragment, which lets the user step back from the
        // photo screen once the photos before the bead are done.
        Fragment currentFragment = getCurrentFragment();

        // If we're on the bluetooth selector then exit the app, this is the root activity
        if (currentFragment instanceof SelectBluetoothDeviceFragment) {
            // Device selection is the first fragment of the stack, so back there closes the
            // activity.
            finish();
            return;
        }

        BDIDataLogic.BeadStage beadStage = bdiDataLogic.getBeadStage();
        boolean canGoBack = beadStage == BDIDataLogic.BeadStage.NoData || beadStage == BDIDataLogic.BeadStage.NotIssued;
        if (beadStage == BDIDataLogic.BeadStage.PreBeadPhotosCompleted && currentFragment instanceof TakePhotoFragment) {
            // We allow the back button to be pressed if we're on the take photo fragment and we've already pressed "next"
            canGoBack = true;
        }

        if (canGoBack) {
            // Let the system handle the back navigation
            super.onBackPressed();
        } else {
            // Otherwise display a popup explaining we can't go back as a bead has been issued
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getText(R.string.dialog_error_bead_issued_cant_go_back_title))
                    .setMessage(getResources().getText(R.string.dialog_error_bead_issued_cant_go_back_message).toString())
                    .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Yes clears the active bead on the unit through the unlock code flow
                            // in clearActiveBead. No just closes the dialog.
                            clearActiveBead();
                        }
                    })
                    .setNegativeButton(getResources().getText(R.string.no), null)
                    .create();
            // Tracked so that a Bluetooth disconnect dismisses it together with the other open
            // dialogs.
            addTrackedDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Called by PostmanPat, whose delegate is set in setupPostmanPat, to refresh the mail icon in
     * the menu.
     */
    @Override
    public void CheckThePostBox() {
        // Now update the icons with if there are unread messages
        setMessagesAvailable();
    }

    /**
     * The manager is stored on the application and on BDIDataLogic before any query, because later
     * steps read it back through app.getBDIManager(). The unit is first asked for bootloader
     * information. If that fails, the unit is running normal firmware, so the hardware information
     * is queried and passed to deviceConnected. A failed hardware query passes null.
     */
    @Override
    public void selectDeviceFragmentFinished(BDIManager bdiDataManager) {
        Log.v(getLogTAG(), "Select device fragment finished");
        app.setBDIManager(bdiDataManager);
        bdiDataLogic.setBDIManager(bdiDataManager);

        bdiDataManager.getBootloaderInformation(new BDIManager.BootToBootLoaderCallback() {
            @Override
            public void onUnableToGetBootloaderInformation() {
                // It wasn't a bootloader, continue with normal functionality
                bdiDataManager.getQueryHardware(MainActivity.this, new BDIManager.GetQueryHardwareCallback() {
                    @Override
                    public void onGetHardwareInformationError(List<String> errors) {
                        Log.e(getLogTAG(), "Error getting hardware information");
                        // Continues with null hardware information instead of stopping, so a unit
                        // that does not answer this query can still be used.
                        deviceConnected(null);
                    }

                    @Override
                    public void onGetHardwareInformation(BDIHardwareInformation bdiHardwareInformation) {
                        deviceConnected(bdiHardwareInformation);
                    }
                });
            }

            @Override
            public void onGetBootloaderInformation(final BootloaderInformation bootloaderInformation) {
                // The dialog is built on the UI thread and skipped if the activity is already
                // finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        // We're in the bootloader
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getText(R.string.dialog_bootloader_detected_title))
                                .setMessage(getResources().getText(R.string.dialog_bootloader_detected_message).toString())
                                .setCancelable(false)
                                .setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        goToFirmwareUpdateActivity(bootloaderInformation);
                                    }
                                })
                                .setNegativeButton(getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .create();
                        addTrackedDialog(dialog);
                        dialog.show();
                    }
                });
            }
        });
    }

    @Override
    public void projectBarcode() {
        Log.v(getLogTAG(), "Barcode scan requested");
        lastBarcodeScanItem = 203;
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.initiateScan();
    }
    @Override
    public void optionalData1RequestBarcode() {
        Log.v(getLogTAG(), "Barcode scan requested");
        lastBarcodeScanItem = 200;
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.initiateScan();
    }
    @Override
    public void optionalData2RequestBarcode() {
        Log.v(getLogTAG(), "Barcode scan requested");
        lastBarcodeScanItem = 201;
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.initiateScan();
    }
    /**
     * The details are saved to preferences, to prefill the next job, and into the current bead
     * data before the bead details screen opens.
     */
    @Override
    public void jobDetailsFragmentFinished(final JobDetails jobDetails) {
        Log.v(getLogTAG(), "Job details fragment finished");

        setLastJobDetails(jobDetails);
        bdiDataLogic.updateJobDetails(jobDetails);

        goToBeadDetails();
    }

    @Override
    public void beadDetailsRequestBarcode() {
        Log.v(getLogTAG(), "Barcode scan requested");
        lastBarcodeScanItem = 202;
        IntentIntegrator integrator = new IntentIntegrator(MainActivity.this);
        integrator.initiateScan();
    }
    /**
     * Any open chooser is dismissed first, so at most one is on screen. The chooser is rebuilt
     * with the current list of standards. Delete and add call this again to show their change.
     */
    @Override
    public void beadDetailsManageWeldingStandardsRequested() {
        if (selectWeldingStandardDialogFragment != null) {
            selectWeldingStandardDialogFragment.dismiss();
        }
        selectWeldingStandardDialogFragment = SelectWeldingStandardDialogFragment.newInstance(weldingStandardManager.getWeldingStandards(this));
        selectWeldingStandardDialogFragment.show(getSupportFragmentManager(), "SelectWeldingStandardDialogFragment");
    }
    /**
     * checkSmartForms returns true when the current profile has no smart forms, so the parameters
     * are applied straight away. Otherwise the smart form capture starts first and the parameters
     * are applied in the same call, without waiting for the form to finish.
     */
    @Override
    public void beadDetailsFragmentFinished(BeadParameters beadParameters) {
        Log.v(getLogTAG(), "Bead details fragment finished");
        if (checkSmartForms()) {
            setLastBeadParameters(beadParameters);
        }else
        {
            showSmartForm();
            setLastBeadParameters(beadParameters);
        }
    }
    /**
     * The fragment may not exist yet if the chooser was opened before bead details were shown,
     * hence the null check.
     */
    @Override
    public void weldingStandardSelected(WeldingStandard weldingStandard) {
        if (beadDetailsFragment != null) {
            beadDetailsFragment.setWeldingStandard(weldingStandard);
        }
    }
    /**
     * Reuses the single dialog instance created in initFragments.
     */
    @Override
    public void addWeldingStandardsSelected() {
        addWeldingStandardDialogFragment.show(getSupportFragmentManager(), "AddWeldingStandardDialogFragment");
    }
    /**
     * Reopening the chooser rebuilds it from the manager, so the deleted standard drops out of the
     * list.
     */
    @Override
    public void deleteWeldingStandardsSelected(Custom weldingStandard) {
        // Delete the welding standard and then refresh the view
        weldingStandardManager.deleteWeldingStandardCustom(this, weldingStandard);
        beadDetailsManageWeldingStandardsRequested();
    }
    @Override
    public void addNewWeldingStandardFinished(String name, String revision) {
        weldingStandardManager.addWeldingStandardCustom(this, name, revision);
        // Now re-open the welding standards chooser with the new item in it
        beadDetailsManageWeldingStandardsRequested();
    }
    /**
     * Photos taken during the bead get a fragment whose Next button may close it.
     * takePhotoFragmentFinished then pops back to the live data screen.
     */
    @Override
    public void liveDataPhotoRequested() {
        goToTakePhotoFragment(Photo.PhotoType.During, true);
    }

    /**
     * Nothing happens when no camera activity can handle the intent. If external storage is not
     * writable, an alert is shown instead. A failure to create the target file is logged and the
     * capture is abandoned.
     */
    @Override
    public void takePhotoRequested() {
        Log.v(getLogTAG(), "Take photo requested");

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            if (!FileHelper.getExternalStorageState().ExternalStorageWritable) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getText(R.string.dialog_camera_storage_unavailable_title))
                        .setMessage(getResources().getText(R.string.dialog_camera_storage_unavailable_message).toString())
                        .setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        })
                        .create();
                addTrackedDialog(dialog);
                dialog.show();
                return;
            }

            try {
                tempImagePath = createTemporaryImageFile();
            } catch (IOException ex) {
                Log.d(TAG, "takePhotoRequested: "+ex);
                return;
            }

            // Get the temporary path to save the image to
            Uri photoURI = FileProvider.getUriForFile(this,
                    "com.dalrelor.bdi.fileprovider",
                    tempImagePath);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // 104 is the code onActivityResult checks before importing the photo through
            // addTakenPhoto.
            startActivityForResult(takePictureIntent, 104);
        }
    }
    /**
     * The next step depends on the stage of the photos just taken. Before marks the photos before
     * the bead as complete, saves, and starts the lever check and bead issue. During pops back to
     * live data. After finalises the bead.
     */
    @Override
    public void takePhotoFragmentFinished() {
        Log.v(getLogTAG(), "Take photo fragment finished");

        switch (takePhotoFragmentPhotoType) {
            case Before:
                bdiDataLogic.setPreBDIPhotosComplete();
                saveTempBDIData();
                issueBead();
                break;
            case During:
                // Pop back to top of the stack
                popToFragment(liveDataUpdateFragment);
                break;
            case After:
                finaliseBead();
                break;
        }
    }
    /**
     * processError is true only when the stop code is BEAD_STATUS_BEAD_FAILED and at least one
     * validation result is the process error reason. For example, a failed stop with reasons
     * [other, process error] gives true, while a completed stop gives false whatever the reasons
     * say.
     */
    @Override
    public void liveDataFragmentFinished(final BDIResponseCode resultBeadStop, final List<BDIResponseCode> beadValidationResults) {
        Log.v(getLogTAG(), "Live data fragment finished");

        runOnUiThread(new Runnable() {
            @SuppressWarnings("RedundantIfStatement")
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                boolean processError;
                if (resultBeadStop.getCode().equals(BDIManager.BEAD_STATUS_BEAD_FAILED)) {
                    processError = false;
                    for (BDIResponseCode valResult : beadValidationResults) {
                        if (valResult.getCode().equals(BDIManager.BEAD_STATUS_BEAD_FAILED_REASON_PROCESS_ERROR)) {
                            processError = true;
                            break;
                        }
                    }
                } else {
                    processError = false;
                }
                // Runs after the operator's response. It saves the bead data to temp storage, then
                // asks whether to take photos after the bead: Yes opens that photo screen and No
                // finalises at once.
                showOperatorBeadResultDialog(resultBeadStop, processError, new Runnable() {
                    @Override
                    public void run() {
                        saveTempBDIData();
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle(getResources().getText(R.string.activity_main_alert_end_of_bead_title))
                                .setMessage(getResources().getText(R.string.activity_main_alert_end_of_bead_message))
                                .setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        goToTakePhotoFragment(Photo.PhotoType.After, true);
                                    }
                                })
                                .setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finaliseBead();
                                    }
                                })
                                .create();
                        addTrackedDialog(dialog);
                        dialog.show();
                    }
                });
            }
        });
    }
    /**
     * Without a process error, the operator picks one response from a single-choice list before
     * Next can be pressed. With a process error, the response is set to null and the operator may
     * either proceed or delete the bead and start again.
     */
    private void showOperatorBeadResultDialog(BDIResponseCode resultBeadStop, boolean processError, final Runnable postOperatorBeadResultResponse) {
        if (!processError) {
            OperatorBeadResultManager operatorBeadResultManager = new OperatorBeadResultManager();
            // Two lists come from the same call. Labels are built from displayResults, while
            // clicks look up possibleResults by index, so both calls must return the same order.
            final List<OperatorBeadResult> possibleResults = operatorBeadResultManager.getOperatorBeadResultResponses(resultBeadStop);
            List<OperatorBeadResult> displayResults = operatorBeadResultManager.getOperatorBeadResultResponses(resultBeadStop);
            final CharSequence[] items = new CharSequence[displayResults.size()];
            for (int i=0; i<displayResults.size(); i++) {
                items[i] = operatorBeadResultManager.getDescription(this, displayResults.get(i));
            }

            // The title says pass only for BEAD_STATUS_BEAD_COMPLETE. Every other stop code gets
            // the fail title.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getText((resultBeadStop.getCode().equals(BDIManager.BEAD_STATUS_BEAD_COMPLETE) ? R.string.activity_main_alert_end_of_bead_check_result_title_pass : R.string.activity_main_alert_end_of_bead_check_result_title_fail)))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OperatorBeadResult checkResult = possibleResults.get(i);
                            bdiDataLogic.setOperatorResultResponse(checkResult);
                            ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    })
                    .setPositiveButton(R.string.action_next, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            postOperatorBeadResultResponse.run();
                        }
                    })
                    .create();
            addTrackedDialog(dialog);
            dialog.show();
            // AlertDialog.getButton returns null until the dialog has been shown, so Next can only
            // be disabled after show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } else {
            // No operator response is stored when the unit reported a process error.
            bdiDataLogic.setOperatorResultResponse(null);

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title))
                    .setMessage(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_message))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_message_proceed, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Proceed leads through a second warning, and only its OK button runs
                            // the continuation that saves the data and asks about photos after the
                            // bead.
                            AlertDialog warningDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title))
                                    .setMessage(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_proceed))
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface warningDialog, int which) {
                                            postOperatorBeadResultResponse.run();
                                        }
                                    })
                                    .create();

                            warningDialog.show();
                        }
                    })
                    .setNegativeButton(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_message_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Shared reset step for both delete choices. It cancels the bead, or
                            // on failure resets the unit whatever the reset's outcome. It then
                            // starts a new bead in BDIDataLogic and runs the given continuation on
                            // the UI thread.
                            Consumer<Runnable> reset = new Consumer<Runnable>() {
                                private void doNext(Runnable then) {
                                    bdiDataLogic.initialiseNewBead();
                                    runOnUiThread(then);
                                }
                                @Override
                                public void accept(final Runnable then) {
                                    bdiDataLogic.cancelBead(false, new BDIDataLogic.CancelBeadCallback() {
                                        @Override
                                        public void onSuccess() {
                                            doNext(then);
                                        }

                                        @Override
                                        public void onError(List<String> errors) {
                                            // Reset the unit then carry on
                                            app.getBDIManager().resetUnit(new BDIManager.ResetUnitCallback() {
                                                @Override
                                                public void unitReset(boolean success) {
                                                    doNext(then);
                                                }
                                            });
                                        }
                                    });
                                }
                            };

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title))
                                    .setMessage(getResources().getText(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_delete))
                                    .setNegativeButton("View user manual", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reset.accept(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()) {
                                                        popToFragment(jobDetailsFragment);
                                                    }

                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://manual.example/bdi-manual-usage"));
                                                    startActivity(browserIntent);
                                                }
                                            });
                                        }
                                    })
                                    .setPositiveButton("Retry job", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reset.accept(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!isFinishing()) {
                                                        popToFragment(jobDetailsFragment);
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    })
                    .create()
                    .show();
        }
    }
    /**
     * Null dialogs are ignored. The dismiss listener set here replaces any listener set earlier on
     * the same dialog, and it takes the dialog off the list however it was closed.
     */
    private void addTrackedDialog(final AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        Log.d(getLogTAG(), "Adding tracked dialog");
        trackedDialogs.add(dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                removeTrackedDialog(dialog, false);
            }
        });
    }
    /**
     * Only dialogs still on the list are touched. The dialog is always dismissed here, and the
     * flag adds a second dismiss call before removal.
     */
    private void removeTrackedDialog(final AlertDialog dialog, boolean dismiss) {
        if (dialog == null) {
            return;
        }

        if (trackedDialogs.contains(dialog)) {
            Log.d(getLogTAG(), "Removing tracked dialog");
            if (dismiss) {
                dialog.dismiss();
            }
            trackedDialogs.remove(dialog);
            dialog.dismiss();
        }
    }
    /**
     * Dismisses every listed dialog. The list itself is emptied by each dialog's dismiss listener,
     * not by this loop.
     */
    private void dismissAllTrackedDialogs() {
        Log.d(getLogTAG(), String.format("Dismissing %d dialogs", trackedDialogs.size()));

        for (final AlertDialog dialog : trackedDialogs) {
            if (dialog == null) {
                continue;
            }
            dialog.dismiss();
        }
    }
    /**
     * Returns whatever fragment currently occupies the main container, which navigation code
     * compares against the known fragment fields.
     */
    private Fragment getCurrentFragment() {
        return getCurrentFragment(R.id.fragment_container);
    }
    /**
     * May be called from any thread, since the work is posted to the UI thread. It replaces any
     * progress dialog already shown and is not cancelable, so only code can dismiss it.
     */
    private void showProgressDialog(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                progressDialog = new ProgressDialog(MainActivity.this);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }
    /**
     * Also posted to the UI thread, so it runs after any show request made earlier from the same
     * thread. The field keeps pointing at the dismissed dialog until a new one is shown or onStop
     * clears it.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                } else {
                    Log.w(getLogTAG(), "Progress dialog was null. Can't dismiss");
                }
            }
        });
    }
    /**
     * While stopped, the disconnect is recorded and replayed in onResume. On the device selection
     * screen, only dialogs are cleared. Anywhere else, BDIDataLogic is told about the disconnect,
     * dialogs are cleared, the stack is popped back to device selection, and a toast explains why.
     */
    private void bluetoothDisconnected() {
        if (activityStopped) {
            // Activity isn't running, set the flag and return
            Log.w(getLogTAG(), "Bluetooth disconnected but activity not running. Returning.");
            bluetoothStateChangedUnhandled = true;
            return;
        }

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment == selectBluetoothDeviceFragment) {
            dismissAllTrackedDialogs();
            dismissProgressDialog();
            return;
        }

        bdiDataLogic.onDisconnected(this);
        dismissAllTrackedDialogs();
        dismissProgressDialog();
        popToFragment(selectBluetoothDeviceFragment);
        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_bluetooth_disconnected), Toast.LENGTH_LONG);
        toast.show();
    }
    /**
     * Shows a progress dialog while BDIDataLogic finalises the bead. Both outcomes end in a dialog
     * whose OK leads to finaliseFinished. An exception thrown while starting the call only
     * dismisses the progress dialog.
     */
    private void finaliseBead() {
        try {
            showProgressDialog(getResources().getString(R.string.dialog_finalising_bead_title), getResources().getString(R.string.dialog_finalising_bead_message));
            bdiDataLogic.finaliseBead(new BDIDataLogic.FinaliseBeadCallback() {
                @Override
                public void onFinalised() {
                    dismissProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            // Assisted mode uses its own success message, because finaliseFinished
                            // then hands control back to the calling activity instead of starting
                            // another job.
                            String message = isAssistedMode() ?
                                    getResources().getString(R.string.dialog_bead_saved_successfully_assisted_message) :
                                    getResources().getString(R.string.dialog_bead_saved_successfully_message);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getResources().getString(R.string.dialog_bead_saved_successfully_title))
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finaliseFinished();
                                        }
                                    });

                            // Only manual mode offers the dashboard button, which opens the
                            // messages screen.
                            if (!isAssistedMode()) {
                                builder.setNeutralButton("Open Dashboard", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        goToMessages();
                                    }
                                });
                            }

                            AlertDialog dialog = builder.create();
                            addTrackedDialog(dialog);
                            dialog.show();
                        }
                    });
                }

                @Override
                public void onFinaliseError(List<String> errors) {
                    dismissProgressDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setTitle(getResources().getString(R.string.dialog_error_finalising_bead_title))
                                    .setMessage(getResources().getString(R.string.dialog_error_finalising_bead_message))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finaliseFinished();
                                        }
                                    })
                                    .create();
                            addTrackedDialog(dialog);
                            dialog.show();
                        }
                    });
                }
            });
        } catch(Exception e) {
            dismissProgressDialog();
        }
    }
    private boolean isAssistedMode() {
        return bdiMode == BDIMode.ASSISTED;
    }
    /**
     * Assisted mode disconnects, returns result code 10000 to the calling activity and finishes.
     * Manual mode pops back to job details, ready for the next bead.
     */
    private void finaliseFinished() {
        if (isAssistedMode()) {
            bluetoothConnectionManager.disconnect();

            // Tell the calling activity that the job has finished
            setResult(10000);
            finish();
        } else {
            popToFragment(jobDetailsFragment);
        }
    }
    /**
     * Only these three are created up front. The other fragments are created anew each time their
     * screen is entered.
     */
    private void initFragments() {
        selectBluetoothDeviceFragment = SelectBluetoothDeviceFragment.newInstance(bluetoothConnectionManager);
        addWeldingStandardDialogFragment = AddWeldingStandardDialogFragment.newInstance();
        takePhotoFragment = TakePhotoFragment.newInstance(this, false);
    }
    /**
     * Assisted mode never checks and returns false. When a check ends in a logout, the welder
     * update scheduler is stopped and a dialog that can't be cancelled is shown. Its OK logs out
     * and opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, and the method returns true.
     */
    private boolean checkAndHandleCurrentProfileDeleted() {
        if (isAssistedMode()) {
            return false;
        }

        // Check welder is still available
        String title = null;
        String message = null;
        Boolean actionTaken = true;
        if (WelderManager.getInstance().getWelder() == null ||  WelderManager.getInstance().getProfile() == null) {
            // No welder or profile to check
            actionTaken = false;
        } else if (WelderManager.getInstance().getWelder().Reference.toString() == app.welderManager.getWelder().Reference.toString()) {
            // Welder no longer exists, log out
            title = getResources().getString(R.string.dialog_current_welder_deleted_title);
            message = getResources().getString(R.string.dialog_current_welder_deleted_message);
        } else if (!WelderManager.getInstance().getProfile().equals(app.welderManager.getProfile())) {
            actionTaken = false;
        } else {
            // Profile no longer exists, log out
            title = getResources().getString(R.string.dialog_current_profile_deleted_title);
            message = getResources().getString(R.string.dialog_current_profile_deleted_message);
        }

        if (actionTaken) {
            app.stopWelderUpdateScheduler();
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            app.welderManager.logout();
                            Intent i = new Intent(MainActivity.this, LoginLauncher.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    })
                    .show();
            return true;
        }

        return false;
    }
    /**
     * Asks the unit whether a bead is waiting. A waiting bead resumes at its stage: BeadIssued
     * reopens the photos before the bead, and PreBeadPhotosCompleted reopens live data, both on
     * top of job details so back lands there. Other stages stay on job details. A callback
     * reporting no wait clears the active bead. When no bead is waiting, a firmware check decides
     * between the update prompt and job details.
     */
    private void deviceConnected(BDIHardwareInformation bdiHardwareInformation) {
        showProgressDialog(getResources().getString(R.string.dialog_please_wait), getResources().getString(R.string.dialog_querying_for_beads));
        bdiDataLogic.onConnected(bdiHardwareInformation);
        bdiDataLogic.beadIsWaiting(this, new BDIDataLogic.BeadIsWaitingCallback() {
            @Override
            public void onGetBeadIsWaiting(BeadInfo beadInfo, Boolean isWaiting) {
                if (isWaiting) {
                    BDIDataLogic.BeadStage beadStage = bdiDataLogic.getBeadStage();
                    goToJobDetails();
                    switch (beadStage) {
                        case BeadIssued:
                            goToTakePhotoFragment(Photo.PhotoType.Before, false);
                            break;
                        case PreBeadPhotosCompleted:
                            goToLiveDataUpdate();
                            break;
                    }
                    // Dismissed after navigation, so the progress dialog stays up until the
                    // resumed screen has been pushed.
                    dismissProgressDialog();
                } else {
                    dismissProgressDialog();
                    clearActiveBead();
                }
            }

            @Override
            public void onGetBeadIsWaitingError(List<String> errors) {
                dismissProgressDialog();
            }

            @Override
            public void onGetNoBeadWaiting() {
                dismissProgressDialog();
                // Replaces the bead query dialog with a firmware check message on the same single
                // progress dialog.
                showProgressDialog(getResources().getString(R.string.dialog_please_wait), getResources().getString(R.string.dialog_checking_firmware_version));
                FirmwareUpdateLogic firmwareUpdateLogic = new FirmwareUpdateLogic(app.remoteData, app.localData, app.getBDIManager());
                firmwareUpdateLogic.checkIfFirmwareUpdateAvailable(MainActivity.this, false, true, new FirmwareUpdateLogic.CheckFirmwareUpdateAvailableCallback() {
                    @Override
                    public void onUpdateAvailable(Version availableVersion, OfflineFirmware firmware) {
                        dismissProgressDialog();
                        Log.v(getLogTAG(), String.format("Firmware version requires update from %s to %s.", availableVersion.toString(), firmware.Version));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }

                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setTitle(getResources().getString(R.string.dialog_firmware_update_required_to_continue_title))
                                        .setMessage(R.string.dialog_firmware_update_required_to_continue_message)
                                        .setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                goToFirmwareUpdateActivity(null);
                                            }
                                        })
                                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                goToSelectDevice();
                                            }
                                        })
                                        .create();
                                addTrackedDialog(dialog);
                                dialog.show();
                            }
                        });
                    }

                    @Override
                    public void onNoUpdateAvailable() {
                        dismissProgressDialog();
                        Log.v(getLogTAG(), "Current firmware version doesn't require forced update.");

                        if (isFinishing()) {
                            return;
                        }

                        // Both a current firmware and a failed check lead to job details. Only an
                        // available update blocks the way, with a prompt to update or to return to
                        // device selection.
                        goToJobDetails();
                    }

                    @Override
                    public void onCheckFirmwareUpdateError(List<String> errors) {
                        dismissProgressDialog();
                        Log.d(getLogTAG(), String.format("Error checking for firmware updates: %s", errors == null ? "null" : TextUtils.join(", ", errors)));

                        if (isFinishing()) {
                            return;
                        }
                        goToJobDetails();
                    }
                });
            }
        });
    }
    /**
     * Next on the photo screen is disabled while the lever check and bead issue run. The lever
     * task must report the lever released before issuing starts. After a successful issue, the
     * lockdown is released when the hardware allows it, then the data is saved and live data
     * opens. Failures show an alert. The method always returns true.
     */
    private boolean issueBead() {
        if (takePhotoFragment != null) {
            takePhotoFragment.setNextButtonEnabled(false);
        }

        new CheckLeverStateAsyncTask(new Runnable() {
            @Override
            public void run() {
                // Lever is correct, issue bead
                showProgressDialog(getString(R.string.dialog_please_wait), getString(R.string.dialog_issueing_bead_message));
                bdiDataLogic.issueBead(MainActivity.this, new BDIDataLogic.IssueNewBeadCallback() {
                    @Override
                    public void onSuccess() {
                        // Shared by the lockdown and no-lockdown paths, so live data opens only
                        // after the bead data has been saved and the progress dialog dismissed.
                        Runnable continueRunnable = new Runnable() {
                            @Override
                            public void run() {
                                saveTempBDIData();
                                dismissProgressDialog();
                                goToLiveDataUpdate();
                            }
                        };

                        // Bead issued successfully, unlock the box if it should be unlocked
                        if (bdiDataLogic.getBDIData().getBDIHardwareInformation().getAllowLockdown()) {
                            bdiDataLogic.releaseLockdown(MainActivity.this, new BDIDataLogic.ReleaseLockdownModeCallback() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(continueRunnable);
                                }

                                @Override
                                public void onError(List<String> errors) {
                                    // A failed lockdown release dismisses the progress dialog and
                                    // shows an error, and live data is not opened.
                                    dismissProgressDialog();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isFinishing()) {
                                                return;
                                            }

                                            // Errors are joined one per line into the message. A
                                            // null list gives an empty string in that slot.
                                            String errorMessage = errors != null ? StringHelper.join("\n", errors) : "";

                                            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setTitle(getResources().getString(R.string.dialog_error))
                                                    .setMessage(String.format(getResources().getString(R.string.dialog_unlock_bdi_failed_message), errorMessage))
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Do nothing
                                                        }
                                                    })
                                                    .create();
                                            addTrackedDialog(dialog);
                                            dialog.show();
                                        }
                                    });
                                }
                            });
                        } else {
                            runOnUiThread(continueRunnable);
                        }
                    }

                    @Override
                    public void onError(List<String> errors) {
                        dismissProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }

                                String errorMessage = errors != null ? StringHelper.join("\n", errors) : "";

                                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(getResources().getString(R.string.dialog_error))
                                        .setMessage(String.format(getResources().getString(R.string.dialog_issue_bead_failed_message), errorMessage))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Do nothing
                                            }
                                        })
                                        .create();
                                addTrackedDialog(dialog);
                                dialog.show();

                                // Only a failed issue re-enables Next, so the user can try again
                                // from the photo screen.
                                if (takePhotoFragment != null) {
                                    takePhotoFragment.setNextButtonEnabled(true);
                                }
                            }
                        });
                    }
                });
            }
        }).execute();

        return true;
    }
    /**
     * Stored in preferences so goToJobDetails can prefill the form when the current bead has no
     * job details.
     */
    private void setLastJobDetails(final JobDetails jobDetails) {
        Preferences.setLastJobDetails(this, jobDetails);
    }
    private JobDetails getLastJobDetails() {
        return Preferences.getLastJobDetails(this);
    }
    /**
     * The parameters are saved to preferences first, then sent to BDIDataLogic. Only the success
     * callback is handled: it dismisses the progress dialog and opens the photo screen for photos
     * before the bead, without Next closing it.
     */
    private void setLastBeadParameters(final BeadParameters beadParameters) {
        showProgressDialog(getString(R.string.dialog_please_wait), getString(R.string.dialog_setting_bead_parameters));
        Preferences.setLastBeadParameters(this, beadParameters);
        bdiDataLogic.updateBeadParameters(beadParameters, new BDIDataLogic.UpdateBeadParametersCallback() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                goToTakePhotoFragment(Photo.PhotoType.Before, false);
            }
        });
    }
    private BeadParameters getLastBeadParameters() {
        return Preferences.getLastBeadParameters(this);
    }
    /**
     * The temporary camera file is imported into the bead data under the current photo stage. The
     * gallery shows the photo only when addPhoto returns a path. The bead data is saved even when
     * the import throws.
     */
    private void addTakenPhoto() {
        try {
            final String galleryPhotoPath = bdiDataLogic.addPhoto(tempImagePath.getPath(), takePhotoFragmentPhotoType);
            if (galleryPhotoPath != null) {
                takePhotoFragment.addPhoto(new GalleryPhoto(galleryPhotoPath, "", ""));
            }
        } catch (IOException ex) {
            Log.e(getLogTAG(), "Unable to import photo", ex);
        }
        saveTempBDIData();
    }
    /**
     * Every outcome runs the same finish step: success, error, or an exception thrown while
     * starting the cancel. It dismisses the progress dialog and pops to job details or to device
     * selection.
     */
    private void cancelBead(final Boolean goToJobDetails) {
        final Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (goToJobDetails) {
                    popToFragment(jobDetailsFragment);
                } else {
                    popToFragment(selectBluetoothDeviceFragment);
                }
            }
        };

        try {
            showProgressDialog(getString(R.string.dialog_please_wait), getString(R.string.dialog_cancelling_bead_message));
            bdiDataLogic.cancelBead(true, new BDIDataLogic.CancelBeadCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(onFinish);
                }

                @Override
                public void onError(List<String> errors) {
                    runOnUiThread(onFinish);
                }
            });
        } catch (Exception ex) {
            runOnUiThread(onFinish);
        }
    }
    /**
     * Without a location fix, the bead keeps whatever location it already had.
     */
    private void updateBDIDataLocation() {
        if (app.getLocationData() != null) {
            bdiDataLogic.updateBeadLocation(app.getLocationData());
        }
    }
    /**
     * The location is refreshed first, so the saved copy carries the latest fix. A failed save
     * shows a short toast, and the flag is returned to the caller.
     */
    private Boolean saveTempBDIData() {
        updateBDIDataLocation();
        final Boolean saved = bdiDataLogic.saveTempBeadData();
        if (!saved) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_bead_data_not_saved), Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
        return saved;
    }
    /**
     * On the live data screen, the update thread is stopped and the stack popped to job details
     * first. Then an unlock code is fetched and used to clear the bead on the unit. Success goes
     * to job details. Failure offers a retry, which calls this method again, or cancelling the
     * bead, which ends on device selection. An exception is logged and the progress dialog
     * dismissed.
     */
    private void clearActiveBead() {
        try {
            if (getCurrentFragment() instanceof LiveDataUpdateFragment && liveDataUpdateFragment != null) {
                liveDataUpdateFragment.stopUpdateThread();
                popToFragment(jobDetailsFragment);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    showProgressDialog(getResources().getString(R.string.dialog_please_wait), getResources().getString(R.string.dialog_waiting_for_unlock_code_message));
                    getUnlockCodePublicKey(new GetUserUnlockCodeCallback() {
                        @Override
                        public void onGetUnlockCodeError(List<String> errors) {
                            dismissProgressDialog();
                        }

                        @Override
                        public void onGetPublicKey(final int resultPublicKey, final int unlockCode) {
                            dismissProgressDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }

                                    // The unlock code obtained from the unit is used to clear the
                                    // bead there.
                                    bdiDataLogic.clearActiveBead(unlockCode, new BDIDataLogic.ClearActiveBeadCallback() {
                                        @Override
                                        public void onSuccess(String resultMessage) {
                                            dismissProgressDialog();
                                            goToJobDetails();
                                        }

                                        @Override
                                        public void onError(List<String> errors) {
                                            dismissProgressDialog();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isFinishing()) {
                                                        return;
                                                    }

                                                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .setTitle(getResources().getString(R.string.dialog_unlock_failed_title))
                                                            .setMessage(getResources().getString(R.string.dialog_unlock_failed_message))
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    clearActiveBead();
                                                                }
                                                            })
                                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    cancelBead(false);
                                                                }
                                                            })
                                                            .create();
                                                    addTrackedDialog(dialog);
                                                    dialog.show();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            goToSelectDevice();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            Log.w(getLogTAG(), ex);
            dismissProgressDialog();
        }
    }
    /**
     * Passes the unit's public key and unlock code to the caller. On error, the caller hears of it
     * and an information-only alert is also shown.
     */
    private void getUnlockCodePublicKey(final GetUserUnlockCodeCallback runnable) {
        bdiDataLogic.getUnlockCode(new BDIDataLogic.GetUnlockCodeCallback() {
            @Override
            public void onGetUnlockCode(int publicKey, int unlockCode) {
                runnable.onGetPublicKey(publicKey, unlockCode);
            }

            @Override
            public void onGetUnlockCodeError(List<String> errors) {
                runnable.onGetUnlockCodeError(errors);
                showDeviceUnlockFailedInfoOnlyAlert();
            }
        });
    }
    /**
     * The message and code text are filled in after show(), from views that belong to the layout
     * set on the dialog. A non-empty additional message is placed above the standard text,
     * separated by a blank line. The resultPublicKey is formatted into the unlock code line.
     */
    private void showUnlockDeviceDialog(final int resultPublicKey, final int unlockCode, String additionalMessage, final GetUserUnlockCodeCallback onFinish) {
        Context context = new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog);
        View layoutView = LayoutInflater.from(context).inflate(R.layout.dialog_unlock_code, null);
        final TextView messageView = (TextView)layoutView.findViewById(R.id.textview_unlock_code_title);
        TextView unlockCodeView = (TextView)layoutView.findViewById(R.id.textview_unlock_code_unlock_code);
        final EditText accessCodeView = (EditText)layoutView.findViewById(R.id.edittext_access_code);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getResources().getString(R.string.dialog_unlock_code_title))
                .setView(layoutView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int number;
                        Editable accessCodeText = accessCodeView.getText();
                        // An empty field is passed on as -1. Other text goes through
                        // Integer.parseInt, which throws NumberFormatException for text that is
                        // not a decimal int, such as more than ten digits.
                        if (accessCodeText.length() == 0) {
                            number = -1;
                        } else {
                            number = Integer.parseInt(accessCodeText.toString());
                        }

                        onFinish.onGetPublicKey(resultPublicKey, number);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onFinish.onCancel();
                    }
                })
                .setNeutralButton(R.string.action_contact_support, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        app.phoneSupport(MainActivity.this);
                    }
                })
                .create();
        addTrackedDialog(dialog);
        dialog.show();

        String message = getString(R.string.dialog_unlock_code_message);
        if (additionalMessage.length() != 0) {
            message = String.format("%s\n\n%s", additionalMessage, message);
        }

        messageView.setText(message);
        unlockCodeView.setText(String.format(getResources().getString(R.string.dialog_unlock_code_unlock_code), resultPublicKey));
    }
    /**
     * Shows only an alert: its one button has no click listener, so closing it starts nothing
     * further.
     */
    private void showDeviceUnlockFailedInfoOnlyAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.dialog_unlock_failed_title))
                        .setMessage(getResources().getString(R.string.dialog_unlock_failed_information_only_message))
                        .setPositiveButton(R.string.yes, null)
                        .create();
                addTrackedDialog(dialog);
                dialog.show();
            }
        });
    }

    /**
     * Logout and device selection are never visible together. When connected, only device
     * selection shows; when not, only logout shows.
     */
    private void updateMenuItemVisibility() {
        if (bluetoothConnectionManager.getConnectionState() == BluetoothManager.ConnectionState.Connected) {
            setMenuLogoffVisibility(false);
            setMenuDisconnectVisibility(true);
        } else {
            setMenuLogoffVisibility(true);
            setMenuDisconnectVisibility(false);
        }

        // Now update the icons with if there are unread messages
        setMessagesAvailable();
    }

    /**
     * Skipped when no welder is authenticated. Otherwise the icon shows messages as available only
     * when PostmanPat returns a non-empty array for the current welder.
     */
    private void setMessagesAvailable() {
        if (!app.welderManager.isAuthenticated()) {
            return;
        }

        String welderReference = app.welderManager.getWelder().Reference.toString();
        PostmanPat.PostmanPatMessage[] newMessages = app.postmanPat.getMessages(welderReference, true);
        setMessagesAvailable(newMessages != null && newMessages.length > 0);
    }

    private void setMessagesAvailable(final boolean available) {

        // menu is null until the options menu has been created, so early calls do nothing.
        if (menu == null) {
            return;
        }
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MenuItem item = menu.findItem(R.id.action_messages);
                if (available) {

                    item.setIcon(R.drawable.baseline_mail_available_white_18);
                }
                else
                {
                    item.setIcon(R.drawable.baseline_mail_white_24);
                }
            }
        });
    }

    private void setMenuDisconnectVisibility(boolean visibility) {
        setMenuItemVisible(R.id.action_select_device, visibility);
    }
    private void setMenuLogoffVisibility(boolean visibility) {
        setMenuItemVisible(R.id.action_logout, visibility);
    }
    /**
     * The login screen is started before BDIDataLogic is told about the disconnect and the
     * activity finishes.
     */
    private void goToLogin() {
        Intent i = new Intent(MainActivity.this, LoginLauncher.class);
        startActivity(i);
        bdiDataLogic.onDisconnected(this);
        finish();
    }
    /**
     * Prefers the job details on the current bead and falls back to those last saved in
     * preferences. A new fragment is created each time, so jobDetailsFragment always refers to the
     * latest one.
     */
    private void goToJobDetails() {
        JobDetails lastJobDetails = null;
        if (bdiDataLogic.getBDIData() != null && bdiDataLogic.getBDIData().getJobDetails() != null) {
            lastJobDetails = bdiDataLogic.getBDIData().getJobDetails();
        }
        if (lastJobDetails == null) {
            lastJobDetails = getLastJobDetails();
        }
        jobDetailsFragment = JobDetailsFragment.newInstance(lastJobDetails);
        goToFragment(true, jobDetailsFragment);
    }
    /**
     * The current bead's parameters are used only when their weld number is above zero. For
     * example, weld number 0 falls back to the parameters last saved in preferences.
     */
    private void goToBeadDetails() {
        BeadParameters lastBeadParameters = null;
        BeadData beadData = bdiDataLogic.getBDIData();
        if (beadData != null && beadData.getBeadParameters() != null && beadData.getBeadParameters().getWeldNumber() > 0) {
            lastBeadParameters = beadData.getBeadParameters();
        }
        if (lastBeadParameters == null) {
            lastBeadParameters = getLastBeadParameters();
        }

        beadDetailsFragment = BeadDetailsFragment.newInstance(lastBeadParameters, weldingStandardManager.getWeldingStandards(this));
        goToFragment(true, beadDetailsFragment);
    }
    /**
     * Disconnects unless already disconnected. If device selection is already showing, the method
     * stops there. Otherwise BDIDataLogic is told and the stack is popped back to device
     * selection.
     */
    private void goToSelectDevice() {
        if (bluetoothConnectionManager.getConnectionState() != BluetoothManager.ConnectionState.Disconnected) {
            bluetoothConnectionManager.disconnect();
        }

        if (getCurrentFragment() instanceof SelectBluetoothDeviceFragment) {
            return;
        }
        bdiDataLogic.onDisconnected(this);
        popToFragment(selectBluetoothDeviceFragment);
    }
    /**
     * Uses the hardware information BDIDataLogic kept from the last connection.
     */
    private void goToLiveDataUpdate() {
        liveDataUpdateFragment = LiveDataUpdateFragment.newInstance(app.getBDIManager(), bdiDataLogic.getLastHardwareInformation());
        goToFragment(true, liveDataUpdateFragment);
    }
    private void goToBrowseDataActivity() {
        Log.v(getLogTAG(), "Starting data browser activity");
        startActivity(new Intent(MainActivity.this, DataBrowserActivity.class));
    }
    /**
     * Pops to job details before opening messages, so returning from messages lands on job
     * details.
     */
    private void goToMessages() {
        Log.v(getLogTAG(), "Going to messages");
        popToFragment(jobDetailsFragment);
        startActivity(new Intent(MainActivity.this, Messages.class));
    }
    /**
     * The update needs a connected unit. Without one, an error alert is shown instead. The extra
     * passed on is only a boolean saying whether bootloader information exists, not the
     * information itself. The result returns as request 105.
     */
    private void goToFirmwareUpdateActivity(final BootloaderInformation bootloaderInformation) {
        BDIManager bdiManager = app.getBDIManager();
        boolean error = bdiManager == null || bdiManager.getConnectionState() != BluetoothManager.ConnectionState.Connected;

        if (error) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getText(R.string.dialog_error))
                    .setMessage(getResources().getText(R.string.dialog_error_cant_update_not_connected_message).toString())
                    .setPositiveButton(getResources().getText(android.R.string.ok), null)
                    .create();
            addTrackedDialog(dialog);
            dialog.show();
            return;
        }

        Log.v(getLogTAG(), "Starting firmware update activity");
        Intent i = new Intent(MainActivity.this, FirmwareUpdateActivity.class);
        i.putExtra("BOOTLOADER_INFORMATION", bootloaderInformation != null);
        startActivityForResult(i, 105);
    }

    /**
     * A new fragment is created for the stage and filled with the photos of that stage already
     * stored with the bead's temp data. A photo whose path can't be resolved is skipped with a
     * warning.
     */
    private void goToTakePhotoFragment(final Photo.PhotoType photoType, final Boolean allowClickingNextToClose) {
        takePhotoFragmentPhotoType = photoType;
        takePhotoFragment = TakePhotoFragment.newInstance(this, allowClickingNextToClose);
        for (Photo photo : bdiDataLogic.getBDIData().getPhotos(photoType)) {
            try {
                GalleryPhoto galleryPhoto = new GalleryPhoto(bdiDataLogic.getPhotoPath(bdiDataLogic.getBDIData().getUUID(), BeadDataStatus.Temp, photo), "", "");
                takePhotoFragment.addPhoto(galleryPhoto);
            } catch (IOException ex) {
                Log.w(getLogTAG(), "Unable to add gallery photo");
            }
        }
        goToFragment(true, takePhotoFragment);
    }
    /**
     * A toast is shown instead when there is no connected unit. The reset result is reported on
     * the UI thread as a success or error toast.
     */
    private void resetUnit() {
        if (app.getBDIManager() == null || app.getBDIManager().getConnectionState() != BluetoothManager.ConnectionState.Connected) {
            // Can't reset unit as not connected
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_reset_bdi_not_connected), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Reset the unit
        app.getBDIManager().resetUnit(new BDIManager.ResetUnitCallback() {
            @Override
            public void unitReset(final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        String message = success ? getResources().getString(R.string.toast_reset_bdi_reset_complete) : getResources().getString(R.string.toast_reset_bdi_reset_error);
                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        });
    }

    /**
     * Returns null when external storage is not writable. createTempFile reserves a unique name
     * with the random part between the prefix and suffix. The file is then deleted, so only the
     * path is kept and the camera app creates the file itself.
     */
    private File createTemporaryImageFile() throws IOException {
        // Create a image file name
        if (!FileHelper.getExternalStorageState().ExternalStorageWritable) {
            return null;
        }

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        File image = File.createTempFile("bdi_photo", "jpg", storageDir);
        image.delete();

        return image;
    }

/**
 * Runs on the UI thread. The result is mapped into a ResultObject and listed question by question
 * in a text built for debugging. A form without answers shows the generic error in a message box.
 * A form with answers is added to the bead data, and an IOException from that is rethrown
 * unchecked.
 */
private void showSmartFormResult(SmartFormResult result) {
    runOnUiThread(() -> {

        // just debugging
        StringBuilder resultText = new StringBuilder();
        resultText.append("Results: ");
        try {
            // A mapping failure is only printed, so the rest of the handling still runs.
            ResultObject resultObject = (ResultObject)smartFormManager.mapResultToObject(this, new ResultObject(), result);
            resultText.append("\n ").append(resultObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (SmartFormQuestion q : result.SmartForm.Questions) {
            resultText.append("\n\n").append(q.Name).append(": \n    ").append(result.Answers.getAnswer(q));
        }

        // This checks the form has answers
        FormValidationResult formValidationResult = formValidationResult(result);
        if (formValidationResult.error != null) {
            MessageBoxHelper mb = new MessageBoxHelper(this);
            mb.showMessageBox(formValidationResult.error);
        } else {
            try {
                bdiDataLogic.addSmartForm(result);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    });
}

        /**
         * Puts errored bead data back in the queue and shows a toast with the number requeued.
         */
        private int retryErroredData(){
            int count = bdiDataLogic.requeueErrored(this);
            Toast.makeText(this, String.format(this.getResources().getString(R.string.toast_bead_data_requeued), count), Toast.LENGTH_LONG).show();

            return count;
        }
    /**
     * The three steps are independent. A failure while updating known welders or checking messages
     * is printed, and the remaining steps still run.
     */
    private void setupPostmanPat()
    {
         try {
            app.postmanPat.getSettings().KnownWelders = app.welderManager.getWelders();
        } catch (Exception e) {
            e.printStackTrace();
        }
        app.postmanPat.setDelegate(this);
        try {
            app.postmanPat.checkForNewMessagesNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The repository stores forms under the app's files directory in a smartform folder and uses
     * this activity to compress images. The manager gets SMART_FORM_REQUEST_CODE so its camera and
     * scanner results come back through onActivityResult.
     */
    private void initialiseSmartForms() {
        Logger iSmartFormsLogger = new Logger();
        smartFormRepository = new Repository(this, getFilesDir(), "smartform", iSmartFormsLogger, this, "com.dalrelor.bdi");

        smartFormManager = new SmartFormManager(this, this, smartFormRepository, iSmartFormsLogger, SMART_FORM_REQUEST_CODE);
    }

    /**
     * Returns the current profile's first form whose Stage equals stage. The lookup runs only if
     * at least one profile of any known welder has a non-empty SmartForms array. It returns null
     * when the current profile has no forms or no form matches. Any exception is rethrown wrapped
     * in a RuntimeException.
     */
    public SmartForm getSmartForms(int stage)
    {
        try {
            WelderManager.WelderProfile currentProfile = WelderManager.getInstance().getProfile();
    
            WelderManager.Welder[] welders = WelderManager.getInstance().getWelders();
    
            for (WelderManager.Welder welder : welders) {
    
                for (WelderManager.WelderProfile profile : welder.Profiles) {
    
                    if (profile.SmartForms.length > 0) {
    
                        if (currentProfile.SmartForms == null || currentProfile.SmartForms.length == 0)
                            return null;
    
                        for (SmartForm s : currentProfile.SmartForms) {
                            if (s.Stage == stage) {
                                return s;
                            }
                        }
    
    
                    }
                }
    
    
            }
    
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries stage 2 first, then 0, then 5, and returns the first form found, or null when none of
     * the three exists.
     */
    private SmartForm getSmartForm() {
        SmartForm smartForm = getSmartForms(2);
        if(smartForm == null)
        {
           smartForm = getSmartForms(0);
        }
        if(smartForm == null)
        {
            smartForm = getSmartForms(5);
        }

        return smartForm;
    }

    /**
     * True when the current profile has no smart forms, which lets bead details skip the form.
     */
    private boolean checkSmartForms() {
        WelderManager.WelderProfile currentProfile = WelderManager.getInstance().getProfile();

        if (currentProfile.SmartForms.length == 0)
        {
           return true;
        }

        return false;
    }

    /**
     * The manager is created on first use. A new capture starts only when none is running, so a
     * second request during a capture does nothing. A completed form with answers is recorded and
     * then validated and stored by showSmartFormResult.
     */
    private void showSmartForm() {
        if (smartFormManager == null)
            initialiseSmartForms();

        if (!smartFormManager.isCapturing()) {
            SmartForm smartForm = getSmartForm();
            smartFormManager.setEventListener(new ISmartFormEventListener() {
                @Override
                public void OnSmartFormLoaded(SmartForm smartForm) {
                    Log.d("Sample", "Smartform loaded: " + smartForm.Name);
                }
            });

            disposeCurrentForm = smartFormManager.captureFormData(smartForm, new SmartFormManager.SmartFormCallback() {
                @Override
                public void SmartFormCaptureComplete(SmartFormResult result) {
                    // No form (null) or a cancelled one (no answers): nothing to store.
                    if (result == null || result.Cancelled)
                        return;
                    Log.d("Sample", result.toString());
                    lastSmartFormReference = result.SmartForm.Reference;
                    showSmartFormResult(result);
                }
            });
        }
    }

    /**
     * A form counts as valid when it has at least one answer. Otherwise the result carries the
     * generic error string.
     */
    private FormValidationResult formValidationResult(SmartFormResult result) {
        if (result.Answers.hasAnswers())
            return new FormValidationResult( null );

        return new FormValidationResult( getString(R.string.error) );
    }

    /**
     * Scales the image proportionally to fit the common maximum width and height, then writes it
     * as JPEG at the common quality. The helper's success flag is returned to the repository.
     */
    @Override
    public boolean compressImage(File fromImageFile, File toImageFile) {
        int jpegQuality = Common.imageQuality; // 0-100 where 100 is best
        return BitmapHelper.createScaledBitmapProportional(fromImageFile.getPath(), toImageFile.getPath(), Common.maxImageWidth, Common.maxImageHeight, true, Bitmap.CompressFormat.JPEG, jpegQuality);
    }
    /**
     * The location service's last fix for a smart-form photo, or null while there is none.
     */
    @Override
    public uk.co.elririx.smartforms.model.Location lastLocation() {
        android.location.Location fix = app.getLocationData();
        if (fix == null)
            return null;
        // Latitude and longitude are stored as decimal strings from String.valueOf, and the
        // timezone offset is formatted with the UK locale.
        uk.co.elririx.smartforms.model.Location location = new uk.co.elririx.smartforms.model.Location();
        location.Latitude = String.valueOf(fix.getLatitude());
        location.Longitude = String.valueOf(fix.getLongitude());
        // The cast truncates the accuracy in metres, so 4.8 becomes 4.
        location.Accuracy = (int) fix.getAccuracy();
        location.TimezoneOffset = DateHelper.getCurrentTimezoneOffsetFormatted(Locale.UK, DateHelper.getCurrentTimezoneOffset());
        return location;
    }
    /**
     * Three outcomes of getting an unlock code: an error, a public key with a code, or the user
     * cancelling.
     */
    private interface GetUserUnlockCodeCallback {
        void onGetUnlockCodeError(List<String> errors);
        void onGetPublicKey(int resultPublicKey, int unlockCode);
        void onCancel();
    }
    /**
     * Polls the unit in the background until its lever reading is no longer "1". The finish
     * runnable then runs on the UI thread. The task returns false, and skips the runnable, when
     * the activity is finishing or the unit is not connected.
     */
    private class CheckLeverStateAsyncTask extends AsyncTask<Void, Boolean, Boolean> {
        private final String TAG = CheckLeverStateAsyncTask.class.getSimpleName();
        private String getLogTAG() {
            return TAG;
        }

        private final Runnable onFinishRunnable;
        private boolean leverEngaged;
        private boolean progressShown;
        public CheckLeverStateAsyncTask(Runnable onFinishRunnable) {
            this.onFinishRunnable = onFinishRunnable;
        }

        @Override
        protected void onPreExecute() {
            Log.v(getLogTAG(), "Pre-execute");
            super.onPreExecute();

            if (isFinishing()) {
                return;
            }

            // Starting as engaged makes the background loop poll at least once before it can exit.
            leverEngaged = true;
        }
        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.v(getLogTAG(), "Running");

            if (isFinishing()) {
                return false;
            }

            final List<BDIManager.QueryCommand> queryCommands = new ArrayList<BDIManager.QueryCommand>();
            queryCommands.add(BDIManager.QueryCommand.QueryAll);

            // Poll the unit until the lever is no longer engaged
            while (leverEngaged) {
                // A fresh latch each round blocks the background thread until the query callback
                // counts it down, so only one query is outstanding at a time.
                final CountDownLatch waitingForResult = new CountDownLatch(1);

                // A lost connection ends the poll with false, so no bead is issued.
                if (app.getBDIManager().getConnectionState() != BluetoothManager.ConnectionState.Connected) {
                    return false;
                }

                app.getBDIManager().getMultipleQuery(queryCommands, new BDIManager.GetMultipleQueryCallback() {
                    @Override
                    public void onGetResults(HashMap<BDIManager.QueryCommand, Object> results) {
                        Log.v(getLogTAG(), results.toString());

                        try {
                            // "1" keeps polling and any other value ends the loop. A missing Lever
                            // entry throws inside the try, leaves the flag unchanged and polls
                            // again.
                            leverEngaged = "1".equals(results.get(BDIManager.QueryCommand.Lever).toString());

                            // Called directly from the query callback, not through
                            // publishProgress. showProgressDialog hands its work to the UI thread
                            // itself. The prompt to lift the lever appears after the first reply,
                            // whatever the lever reads.
                            onProgressUpdate(false);

                            // Sleeping before the countdown holds the loop back about 100 ms
                            // between queries.
                            Thread.sleep(100);
                        } catch (Exception ex) {
                            // Do nothing
                        } finally {
                            waitingForResult.countDown();
                        }
                    }
                });

                try {
                    waitingForResult.await();
                } catch (InterruptedException e) {
                    // An interrupted wait is printed and the loop goes on to the next poll.
                    e.printStackTrace();
                }
            }

            return true;
        }
        @Override
        protected void onProgressUpdate(final Boolean... showProgress) {
            // progressShown limits the prompt to once per task, however many replies arrive.
            if (!showProgress[0] && !progressShown) {
                showProgressDialog(getResources().getString(R.string.dialog_lift_lever_to_start_bead_title), getResources().getString(R.string.dialog_lift_lever_to_start_bead_message));
                progressShown = true;
            }
            super.onProgressUpdate(showProgress);
        }
        @Override
        protected void onPostExecute(final Boolean result) {
            Log.v(getLogTAG(), "Finished");
            super.onPostExecute(result);

            if (isFinishing()) {
                return;
            }

            dismissProgressDialog();

            if (result && onFinishRunnable != null) {
                onFinishRunnable.run();
            }
        }
    }

    /**
     * A null error means the form passed validation. Otherwise the text is shown to the user.
     */
    public static class FormValidationResult {

        public final String error;


        public FormValidationResult(String error) {
            this.error = error;
        }
    }

    /**
     * Holder that mapResultToObject fills from a form result. Its toString feeds the debug text in
     * showSmartFormResult.
     */
    private static class ResultObject {
        public String project;

        @Override
        public String toString() {
            return "ResultObject{" +
                    "project='" + project + '\'' +
                    '}';
        }
    }

    /**
     * Passes every argument straight through to the default file system repository.
     */
    private static class Repository extends SmartFormDefaultFileSystemRepository {
        public Repository(@NonNull Context context, @NonNull File documentsFolder, @NonNull String relativePath, @NonNull ISmartFormsLogger logger, ISmartFormImageCompressor imageCompressor, String bundleName) {
            super(context, documentsFolder, relativePath, logger, imageCompressor, bundleName);
        }
    }

    private static class Logger implements ISmartFormsLogger {

        /**
         * Library debug messages go to logcat at verbose level, under the library's tag prefixed
         * with "SmartForms ".
         */
        @Override
        public void debug(String tag, String message) {
            Log.v("SmartForms " + tag, message);
        }

        @Override
        public void error(String tag, Throwable error, String message) {

        }
    }
}
