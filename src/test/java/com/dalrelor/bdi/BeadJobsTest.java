package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.logic.BDIDataLogic;
import com.dalrelor.bdi.logic.BluetoothManager;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.BluetoothDeviceInformation;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Photo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import stubs.BdiUnit;

// The bead jobs through MainActivity and its fragments as the app joins them, with the unit
// stand-in; the run answers the camera and the scanner as the phone's apps would.
@RunWith(RobolectricTestRunner.class)
public class BeadJobsTest {
    private BdiUnit unit;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signInAndPair() throws Exception {
        AppRun.signIn("mjones", "Bead-7730");
        unit = AppRun.pairUnit();
        // The phone's storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Firmware 2.4.1.0, needed below 2.0.0.0, downloaded earlier (as stubs/data/firmware.json offers it).
        OfflineFirmware firmware = new OfflineFirmware();
        firmware.Guid = UUID.fromString("9b1f2c3d-4e5f-4a6b-8c7d-0e1f2a3b4c5d");
        firmware.Date = new Date();
        firmware.Version = "2.4.1.0";
        firmware.RequiredIfVersionBelow = "2.0.0.0";
        AppRun.app().localData.saveDownloadedFirmware(AppRun.app(), firmware);
    }


    // Jobs 11 to 13: a manual start lists the paired units (Refresh lists them again), a tap connects
    // to the unit tapped, not the one paired last, the bootloader probe finds normal firmware, the
    // hardware is queried, the firmware is recent enough and job details open.
    @Test
    public void aManualStartConnectsToTheUnitAndOpensJobDetails() throws Exception {
        BdiUnit other = BdiUnit.pair(new BdiUnit("BDI-0002", "00:11:22:AA:BB:DD"));
        other.fwVersion = unit.fwVersion;
        start(new Intent());
        ListView devices = view(R.id.picker_accessory_devices);
        click(R.id.refresh_button);
        assertEquals(2, devices.getAdapter().getCount());

        connect();
        assertEquals("BDI-0001", main.bdiDataLogic.getLastHardwareInformation().getUnitName());
        assertEquals("", text(R.id.edittext_project_ref));
        assertEquals(BluetoothManager.ConnectionState.Connected, AppRun.app().getBDIManager().getConnectionState());
    }

    // Job 12: with Bluetooth off the list asks to turn it on; once the phone has turned it on the unit is listed.
    @Test
    public void bluetoothOffAsksToTurnItOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(new Intent());
        ListView devices = view(R.id.picker_accessory_devices);
        assertEquals(0, devices.getAdapter().getCount());

        button(AppRun.dialog(main.getString(R.string.fragment_select_bluetooth_device_dialog_bluetooth_disabled_title)), AlertDialog.BUTTON_POSITIVE);
        Intent enable = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        AppRun.idle();
        assertEquals(1, ((ListView) view(R.id.picker_accessory_devices)).getAdapter().getCount());
    }

    // Job 13: a unit in its bootloader is reported, and leaving it there closes the screen.
    @Test
    public void aUnitInItsBootloaderMustBeUpdatedOrTheScreenCloses() throws Exception {
        unit.blVersion = "1.2";
        unit.enterBootloader();
        start(new Intent());
        tapUnit();
        String title = main.getString(R.string.dialog_bootloader_detected_title);
        AppRun.waitFor("the app", () -> AppRun.dialog(title) != null);
        assertTrue(fragment() instanceof SelectBluetoothDeviceFragment);
        button(AppRun.dialog(title), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    // Job 13, the mandatory-firmware gate: a unit below the required version gets no job details;
    // Cancel goes back to the unit list, Update opens the firmware update.
    @Test
    public void aUnitBelowTheRequiredFirmwareMustBeUpdated() throws Exception {
        unit.fwVersion = "1.9.0.0";
        start(new Intent());
        String title = main.getString(R.string.dialog_firmware_update_required_to_continue_title);
        tapUnit();
        AppRun.waitFor("the app", () -> AppRun.dialog(title) != null);
        button(AppRun.dialog(title), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(fragment() instanceof SelectBluetoothDeviceFragment);

        tapUnit();
        AppRun.waitFor("the app", () -> AppRun.dialog(title) != null);
        button(AppRun.dialog(title), AlertDialog.BUTTON_POSITIVE);
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertFalse(update.getBooleanExtra("BOOTLOADER_INFORMATION", true));
    }

    // Jobs 14 and 15: job details typed and scanned go into the bead, are remembered for the next
    // connection, and Clear empties them.
    @Test
    public void jobDetailsAreTypedOrScannedRememberedAndCleared() throws Exception {
        start(new Intent());
        connect();
        scan(R.id.button_project_ref_scan, "PRJ-SCAN");
        type(R.id.edittext_job_ref, "JOB-9");
        type(R.id.edittext_location_ref, "Depot");
        scan(R.id.button_optional_data_1_scan, "OPT-1");
        scan(R.id.button_optional_data_2_scan, "OPT-2");
        click(R.id.next_button);
        AppRun.waitFor("the app", () -> fragment() instanceof BeadDetailsFragment);
        JobDetails saved = tempBead(main.bdiDataLogic.getBDIData().getUUID()).getJobDetails();
        assertEquals(Arrays.asList("PRJ-SCAN", "JOB-9", "Depot", "OPT-1", "OPT-2"), Arrays.asList(saved.getProject(),
                saved.getJobRef(), saved.getLocationRef(), saved.getOptionalData1(), saved.getOptionalData2()));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_device));
        AppRun.idle();
        connect();
        assertEquals("PRJ-SCAN", text(R.id.edittext_project_ref));
        assertEquals("OPT-2", text(R.id.edittext_optional_data_2));
        click(R.id.clear_button);
        button(AppRun.dialog(main.getString(R.string.dialog_clear_title)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", text(R.id.edittext_project_ref));
        assertEquals("", text(R.id.edittext_job_ref));
    }

    // Jobs 16 and 15: an empty joint number, no standard and no pipe size are refused; the scanned
    // serial, the joint number and the size go into the bead once the size is confirmed.
    @Test
    public void beadDetailsAreValidatedAndTheSizeConfirmed() throws Exception {
        openBeadDetails();
        click(R.id.radio_pipe_input_custom);
        type(R.id.edittext_custom_pipe_size, "");
        type(R.id.edittext_custom_pipe_wall_thickness, "");
        click(R.id.next_button);
        assertEquals(main.getString(R.string.bead_details_validator_joint_number_missing), ((EditText) view(R.id.edittext_joint_number)).getError().toString());
        assertEquals(main.getString(R.string.bead_details_validator_welding_standard_missing), ((TextView) view(R.id.textview_welding_standard)).getError().toString());
        button(AppRun.dialog(main.getString(R.string.bead_details_validator_pipe_size_invalid) + "\n" + main.getString(R.string.bead_details_validator_pipe_sdr_invalid)), AlertDialog.BUTTON_POSITIVE);

        scan(R.id.button_machine_serial_number_scan, "SN-77");
        click(R.id.increment_button);
        click(R.id.increment_button);
        chooseWeldingStandard(0);
        type(R.id.edittext_custom_pipe_size, "180");
        type(R.id.edittext_custom_pipe_wall_thickness, "16.4");
        click(R.id.next_button);
        AlertDialog confirm = AppRun.dialog("Confirm pipe size");
        assertEquals("Pipe size: 180mm\nIs this correct?", shadowOf(confirm).getMessage().toString());
        button(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(fragment() instanceof BeadDetailsFragment);
        click(R.id.next_button);
        button(AppRun.dialog("Confirm pipe size"), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor("the app", () -> fragment() instanceof TakePhotoFragment);

        BeadParameters saved = tempBead(main.bdiDataLogic.getBDIData().getUUID()).getBeadParameters();
        assertEquals("SN-77", saved.getMachineSerialNumber());
        assertEquals(2, saved.getWeldNumber());
        assertEquals(180, saved.getPipeSize());
        assertEquals(180 / 16.4, saved.getPipeSDR(), 1e-9);
    }

    // Jobs 17, 18 and 22 to 25 along one bead: a before photo, the bead issued once the lever is lifted
    // and the lock-down released, live data until the unit ends the bead, a during photo tagged with
    // the rotary count, the operator's verdict, an after photo, and the bead saved to Pending with its
    // log and cleared on the unit.
    @Test
    public void aBeadRunsFromPhotosToPending() throws Exception {
        unit.allowLockdown = true;
        start(new Intent());
        UUID bead = walkToIssuedBead("P-100");
        assertTrue(bead.toString().replace("-", "").equalsIgnoreCase(unit.getBeadUuid()));
        assertFalse(unit.isLockedDown());

        unit.rotary = 120;
        AppRun.waitFor("the app", () -> text(R.id.textview_pulse_count).equals("120"));
        takePhoto();
        click(R.id.next_button);
        assertTrue(fragment() instanceof LiveDataUpdateFragment);

        unit.endBead("BS003:Bead complete", "BS102:Not uploaded", Collections.emptyList(), Collections.emptyList(),
                Arrays.asList("Time,Pressure", "0,12", "1,15"));
        String passed = main.getString(R.string.activity_main_alert_end_of_bead_check_result_title_pass);
        AppRun.waitFor("the app", () -> AppRun.dialog(passed) != null);
        AlertDialog verdict = AppRun.dialog(passed);
        assertFalse(verdict.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        shadowOf(verdict).clickOnItem(1);
        button(verdict, AlertDialog.BUTTON_POSITIVE);
        button(AppRun.dialog(main.getString(R.string.activity_main_alert_end_of_bead_title)), AlertDialog.BUTTON_POSITIVE);
        takePhoto();
        click(R.id.next_button);
        String saved = main.getString(R.string.dialog_bead_saved_successfully_title);
        AppRun.waitFor("the app", () -> AppRun.dialog(saved) != null);
        button(AppRun.dialog(saved), AlertDialog.BUTTON_POSITIVE);

        assertEquals("P-100", text(R.id.edittext_project_ref));
        assertTrue(unit.getStatus().startsWith("BS000"));
        BeadData pending = pendingBead(bead);
        assertFalse(pending.getFailed());
        assertEquals(2, pending.getOperatorBeadResult().getId());
        assertEquals(2, pending.getBDILog().getBeadLog().getValues().size());
        assertEquals(1, pending.getPhotos(Photo.PhotoType.After).size());
        JsonObject during = null;
        for (JsonElement photo : JsonParser.parseString(new String(Files.readAllBytes(Paths.get(
                AppRun.app().localData.getBDIDataPath(main, BeadDataStatus.Pending, bead), "bdidata.json")))).getAsJsonObject().getAsJsonArray("photos"))
            if ("During".equals(photo.getAsJsonObject().get("photoType").getAsString()))
                during = photo.getAsJsonObject();
        assertEquals(120, during.get("pulseCount").getAsInt());
        assertTrue(new File(AppRun.app().localData.getBeadDataPhotoPath(main, BeadDataStatus.Pending, bead, pending.getPhotos(Photo.PhotoType.Before).get(0).getUUID())).length() > 0);
    }

    // Job 16 where a comma is the decimal point: custom input starts from the standard size with a
    // wall thickness that the form reads back.
    @Test
    @Config(qualifiers = "de-rDE")
    public void customPipeInputStartsFromTheStandardSizeWhereACommaIsTheDecimalPoint() throws Exception {
        openBeadDetails();
        click(R.id.radio_pipe_input_custom);
        assertEquals("110", text(R.id.edittext_custom_pipe_size));
        assertEquals("14.86", text(R.id.edittext_custom_pipe_wall_thickness));
    }

    // Job 19: a custom welding standard is added (its name is required), chosen for the bead and deleted.
    @Test
    public void aCustomWeldingStandardIsAddedChosenAndDeleted() throws Exception {
        openBeadDetails();
        click(R.id.textview_welding_standard);
        int builtIn = chooser().getListView().getAdapter().getCount();

        button(chooser(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog add = (AlertDialog) main.addWeldingStandardDialogFragment.getDialog();
        EditText name = add.findViewById(R.id.edittext_welding_standard_name);
        button(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.error_field_required), name.getError().toString());
        name.setText("Site rule");
        ((EditText) add.findViewById(R.id.edittext_welding_standard_revision)).setText("B");
        button(add, AlertDialog.BUTTON_POSITIVE);
        assertFalse(add.isShowing());

        assertEquals(builtIn + 1, chooser().getListView().getAdapter().getCount());
        shadowOf(chooser()).clickOnItem(builtIn);
        assertEquals("Site rule", text(R.id.textview_welding_standard));

        click(R.id.textview_welding_standard);
        ListView standards = chooser().getListView();
        standards.setSelection(builtIn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        standards.getChildAt(builtIn - standards.getFirstVisiblePosition()).performLongClick();
        AppRun.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppRun.idle();
        assertEquals(builtIn, chooser().getListView().getAdapter().getCount());
    }

    // Job 24, process error: Delete clears the bead on the unit, keeps it as failed and Retry job
    // starts again at job details.
    @Test
    public void aProcessErrorBeadIsDeletedAndTheJobRetried() throws Exception {
        start(new Intent());
        UUID bead = walkToIssuedBead("P-200");
        endWithProcessError();
        button(AppRun.dialog(main.getString(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title)), AlertDialog.BUTTON_NEGATIVE);
        button(AppRun.dialog(main.getString(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_delete)), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor("the app", () -> fragment() instanceof JobDetailsFragment);

        assertTrue(unit.getStatus().startsWith("BS000"));
        assertTrue(pendingBead(bead).getFailed());
        assertEquals(BDIDataLogic.BeadStage.NotIssued, main.bdiDataLogic.getBeadStage());
    }

    // Job 24, process error: Proceed warns, then the bead is saved as failed with its failure code and no verdict.
    @Test
    public void aProcessErrorBeadCanProceedAndIsSavedAsFailed() throws Exception {
        start(new Intent());
        UUID bead = walkToIssuedBead("P-300");
        endWithProcessError();
        String title = main.getString(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title);
        button(AppRun.dialog(title), AlertDialog.BUTTON_POSITIVE);
        button(AppRun.dialog(main.getString(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_proceed)), AlertDialog.BUTTON_POSITIVE);
        button(AppRun.dialog(main.getString(R.string.activity_main_alert_end_of_bead_title)), AlertDialog.BUTTON_NEGATIVE);
        String saved = main.getString(R.string.dialog_bead_saved_successfully_title);
        AppRun.waitFor("the app", () -> AppRun.dialog(saved) != null);

        BeadData pending = pendingBead(bead);
        assertTrue(pending.getFailed());
        assertEquals(Collections.singletonList("BS202"), pending.getFailureStatuses());
        assertNull(pending.getOperatorBeadResult());
    }

    // Jobs 27 and 21: the unit switched off mid-bead drops the screen back to the unit list with the
    // bead kept; switched on and connected again, the bead it still holds resumes at live data.
    @Test
    public void aBeadInterruptedByADisconnectResumesOnReconnecting() throws Exception {
        start(new Intent());
        UUID bead = walkToIssuedBead("P-400");
        unit.powerOff();
        AppRun.waitFor("the app", () -> fragment() instanceof SelectBluetoothDeviceFragment);
        assertEquals(main.getString(R.string.toast_bluetooth_disconnected), ShadowToast.getTextOfLatestToast());
        assertNotNull(tempBead(bead).getBeadIssuedDate());

        unit.powerOn();
        tapUnit();
        AppRun.waitFor("the app", () -> fragment() instanceof LiveDataUpdateFragment);
        assertEquals(bead, main.bdiDataLogic.getBDIData().getUUID());
        assertEquals("P-400", main.bdiDataLogic.getBDIData().getJobDetails().getProject());
    }

    // Job 21: a bead that the unit holds and this phone does not is cleared with the unit's access code.
    @Test
    public void aBeadThisPhoneDoesNotHoldIsClearedOnConnecting() throws Exception {
        start(new Intent());
        UUID bead = walkToIssuedBead("P-500");
        unit.powerOff();
        AppRun.waitFor("the app", () -> fragment() instanceof SelectBluetoothDeviceFragment);
        AppRun.app().localData.deleteBeadData(main, BeadDataStatus.Temp, bead);

        unit.powerOn();
        tapUnit();
        AppRun.waitFor("the app", () -> fragment() instanceof JobDetailsFragment);
        assertTrue(unit.getStatus().startsWith("BS000"));
    }

    // Job 22: live data paused and resumed within one polling pass goes on polling the unit once.
    @Test
    public void liveDataPausedAndResumedPollsTheUnitOnce() throws Exception {
        start(new Intent());
        walkToIssuedBead("P-800");
        controller.pause().resume();
        // The paused pass may still wait out its reply timeout; after it, one loop is left.
        AppRun.waitFor("one polling loop", () -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().startsWith(LiveDataUpdateFragment.class.getName() + "$") && frame.getMethodName().equals("run"))).count() == 1);
    }

    // Job 26: Back during a bead offers to clear it; the app derives the unit's access code and the unit clears it.
    @Test
    public void backDuringABeadClearsItWithTheUnitsAccessCode() throws Exception {
        start(new Intent());
        walkToIssuedBead("P-600");
        main.onBackPressed();
        button(AppRun.dialog(main.getString(R.string.dialog_error_bead_issued_cant_go_back_title)), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor("the app", () -> main.bdiDataLogic.getBeadStage() == BDIDataLogic.BeadStage.NotIssued && fragment() instanceof JobDetailsFragment);
        assertTrue(unit.getStatus().startsWith("BS000"));
    }

    // Job 26: when the unit is switched off before it gives an unlock code, the clear fails with one alert.
    @Test
    public void aClearWithoutAnUnlockCodeShowsOneAlert() throws Exception {
        start(new Intent());
        walkToIssuedBead("P-700");
        main.onBackPressed();
        unit.powerOff();
        button(AppRun.dialog(main.getString(R.string.dialog_error_bead_issued_cant_go_back_title)), AlertDialog.BUTTON_POSITIVE);
        String failed = main.getString(R.string.dialog_unlock_failed_title);
        AppRun.waitFor("the app", () -> AppRun.dialog(failed) != null);
        Thread.sleep(500);
        AppRun.idle();
        int alerts = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && failed.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                alerts++;
        assertEquals(1, alerts);
    }

    // ---- the walk ----

    private void start(Intent intent) {
        controller = AppRun.startMain(intent);
        main = controller.get();
    }

    /** Connects, enters job and bead details, takes one before photo and issues the bead once the lever is lifted. */
    private UUID walkToIssuedBead(String project) throws Exception {
        connect();
        type(R.id.edittext_project_ref, project);
        type(R.id.edittext_job_ref, "J-" + project);
        click(R.id.next_button);
        AppRun.waitFor("the app", () -> fragment() instanceof BeadDetailsFragment);
        type(R.id.edittext_joint_number, "7");
        chooseWeldingStandard(0);
        click(R.id.radio_pipe_input_custom);
        type(R.id.edittext_custom_pipe_size, "180");
        type(R.id.edittext_custom_pipe_wall_thickness, "16.4");
        click(R.id.next_button);
        button(AppRun.dialog("Confirm pipe size"), AlertDialog.BUTTON_POSITIVE);
        AppRun.waitFor("the app", () -> fragment() instanceof TakePhotoFragment);
        takePhoto();
        unit.lever = true;
        click(R.id.next_button);
        AppRun.waitFor("the app", () -> AppRun.dialog(main.getString(R.string.dialog_lift_lever_to_start_bead_title)) != null);
        unit.lever = false;
        AppRun.waitFor("the app", () -> fragment() instanceof LiveDataUpdateFragment);
        return main.bdiDataLogic.getBDIData().getUUID();
    }

    /** Starts MainActivity, connects to the unit and goes on to the bead details with no job details. */
    private void openBeadDetails() throws Exception {
        start(new Intent());
        connect();
        click(R.id.next_button);
        AppRun.waitFor("the app", () -> fragment() instanceof BeadDetailsFragment);
    }

    private void connect() throws Exception {
        tapUnit();
        AppRun.waitFor("the app", () -> fragment() instanceof JobDetailsFragment);
    }

    /** Taps the row of the test's unit. */
    private void tapUnit() {
        ListView devices = view(R.id.picker_accessory_devices);
        for (int i = 0; i < devices.getAdapter().getCount(); i++)
            if (unit.unitName.equals(((BluetoothDeviceInformation) devices.getAdapter().getItem(i)).DeviceName))
                shadowOf(devices).performItemClick(i);
        AppRun.idle();
    }

    private void endWithProcessError() throws Exception {
        unit.endBead("BS002:Bead failed", "BS102:Not uploaded", Collections.singletonList("BS202:Process error"),
                Collections.singletonList("BS211:Lever late"), Arrays.asList("Time,Pressure", "0,12"));
        String title = main.getString(R.string.activity_main_alert_end_of_bead_check_result_fail_process_error_title);
        AppRun.waitFor("the app", () -> AppRun.dialog(title) != null);
    }

    private void chooseWeldingStandard(int position) throws Exception {
        click(R.id.textview_welding_standard);
        AppRun.idle();
        shadowOf((AlertDialog) main.selectWeldingStandardDialogFragment.getDialog()).clickOnItem(position);
        AppRun.idle();
    }

    /** Answers the camera request that the screen made, or that Take photo makes. */
    private void takePhoto() throws Exception {
        Intent capture = shadowOf(main).getNextStartedActivity();
        if (capture == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            click(R.id.take_photo_button);
            capture = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        AppRun.takePhoto(main, capture);
    }

    /** Answers the scanner that the current field started. */
    private void scan(int button, String text) {
        click(button);
        Intent scanner = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
        AppRun.idle();
    }

    private BeadData tempBead(UUID uuid) throws Exception {
        return AppRun.app().localData.getBDIData(main, BeadDataStatus.Temp, uuid);
    }

    private BeadData pendingBead(UUID uuid) throws Exception {
        return AppRun.app().localData.getBDIData(main, BeadDataStatus.Pending, uuid);
    }

    private AlertDialog chooser() {
        return (AlertDialog) main.selectWeldingStandardDialogFragment.getDialog();
    }

    // ---- the screen ----

    private Fragment fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends View> T view(int id) {
        T view = fragment().getView().findViewById(id);
        assertNotNull("no view " + main.getResources().getResourceEntryName(id) + " on " + fragment(), view);
        return view;
    }

    private void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        AppRun.idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        AppRun.idle();
    }

    private static void button(AlertDialog dialog, int which) {
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        AppRun.idle();
    }

}
