/*
 * Drives a BDIManager against a stubbed unit from BdiUnit under Robolectric: the @Before pairs and
 * connects, then each test sends commands through the manager's callback API and checks the
 * replies against the values set on the stub. Each callback is turned into a CompletableFuture so
 * the test thread blocks with a time limit, and error callbacks complete exceptionally so get
 * rethrows them wrapped in an ExecutionException. The private helpers share the bdiManager and
 * unit fields and assume connect has already run.
 */
package com.dalrelor.bdi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalrelor.bdi.AppRun;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BDILog;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.BeadInfo;
import com.dalrelor.bdi.objects.BluetoothDeviceInformation;
import com.dalrelor.bdi.objects.IssuedBeadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.BdiUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BDIManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The stub whose fields set what the unit reports; tests also change it mid-test, through
     * endBead and unanswered, to script the replies that come later.
     */
    private BdiUnit unit;
    private BDIManager bdiManager;

    // Pairs a unit, lists it and connects to it as SelectBluetoothDeviceFragment does.
    @Before
    public void connect() throws Exception {
        unit = BdiUnit.pair(new BdiUnit("BDI-0001", "00:11:22:AA:BB:CC"));
        unit.machineId = "M-17";
        unit.assetNo = "A-9";
        // The unit's bead count before any issue; the query test expects the bead it issues to be
        // numbered 42, one past this.
        unit.beads = 41;
        unit.fwVersion = "1.5.0";
        unit.fwType = "STD";
        unit.mmPerRev = 5;
        unit.countsPerRev = 200;

        // Built with null as its second argument because only the paired list is used;
        // refreshPairedDevices runs first so the list includes the pairing just made.
        final BluetoothManager bluetoothManager = new BluetoothManager(context, null);
        bluetoothManager.refreshPairedDevices();
        // Only one unit is paired, so the first entry is it; the name check shows the stub's name
        // reached the list.
        BluetoothDeviceInformation listed = bluetoothManager.getPairedDevices().iterator().next();
        assertEquals("BDI-0001", listed.DeviceName);
        // From here on every test talks to the unit through this manager.
        bdiManager = AppRun.connect(listed.DeviceAddress);
    }

    // The hardware, status, issued bead, bead info and log that the app parses are the unit's own.
    @Test
    public void connectedUnitIsQueriedAndIssuesABead() throws Exception {
        final CompletableFuture<BDIHardwareInformation> hardware = new CompletableFuture<>();
        bdiManager.getQueryHardware(context, new BDIManager.GetQueryHardwareCallback() {
            @Override
            public void onGetHardwareInformation(BDIHardwareInformation information) { hardware.complete(information); }

            @Override
            public void onGetHardwareInformationError(List<String> errors) { hardware.completeExceptionally(new AssertionError(errors)); }
        });
        // Five seconds bounds each wait, so a callback that never fires fails the test with a
        // TimeoutException instead of hanging it.
        BDIHardwareInformation information = hardware.get(5, TimeUnit.SECONDS);
        assertEquals("BDI-0001", information.getUnitName());
        assertEquals("M-17", information.getBDIID());
        assertEquals("A-9", information.getAssetNo());
        assertEquals(41L, (long) information.getBeadCount());
        assertEquals("1.5.0", information.getFirmwareVersion());
        assertEquals(200, information.getCountsPerRev());
        // Before any issue the unit reports no bead issued; status() reads this through the
        // manager rather than from the stub.
        assertEquals(BDIManager.BEAD_STATUS_NO_BEAD_ISSUED, status().getCode());

        UUID uuid = UUID.randomUUID();
        IssuedBeadData bead = issue(uuid);
        assertEquals(uuid, bead.getBeadUUID());
        // The unit held 41 beads, so this one is number 42.
        assertEquals(42, bead.getBeadNumber());
        assertEquals("M-17", bead.getMachineID());
        assertEquals(BDIManager.BEAD_STATUS_BEAD_IN_PROGRESS, status().getCode());

        // Scripts the unit's end-of-bead replies: bead status, upload status, failure reasons,
        // failure causes and the CSV log lines, each status a code before a colon and then text.
        unit.endBead("BS002:Bead failed", "BS102:Not uploaded", Collections.singletonList("BS202:Process error"),
                Collections.singletonList("BS211:Lever late"), Arrays.asList("Time,Pressure", "0,12", "1,15"));
        BeadInfo info = beadInfo();
        assertEquals(uuid, info.getBeadUUID());
        assertEquals(BDIManager.BEAD_UPLOAD_STATUS_NOT_UPLOADED, info.getUploadStatus().getCode());
        // The first failure status is parsed from "BS202:Process error".
        assertEquals(BDIManager.BEAD_STATUS_BEAD_FAILED_REASON_PROCESS_ERROR, info.getFailureStatuses().get(0).getCode());

        final CompletableFuture<BDILog> log = new CompletableFuture<>();
        bdiManager.getBDILog(context, uuid, new BDIManager.GetBDILogCallback() {
            @Override
            public void onGetBDILog(BDILog bdiLog) { log.complete(bdiLog); }

            @Override
            public void onGetBDILogFailure(BDILog bdiLog) { log.completeExceptionally(new AssertionError(bdiLog.getParseErrors())); }
        });
        BDILog bdiLog = log.get(5, TimeUnit.SECONDS);
        // The first log line becomes the headers and each later line a row split on commas, so row
        // 1 is "1,15" read as ["1", "15"].
        assertEquals(Arrays.asList("Time", "Pressure"), bdiLog.getBeadLog().getHeaders());
        assertEquals(Arrays.asList("1", "15"), bdiLog.getBeadLog().getValues().get(1));
        // Only the code before the colon of "BS211:Lever late" is kept as a failure cause.
        assertEquals(Collections.singletonList("BS211"), bdiLog.getFailureCauses());
    }

    // The unit clears its bead only with the private key that the app derives from the unit's public
    // code; a wrong key is refused and the bead stays.
    @Test
    public void clearBeadNeedsTheKeyDerivedFromTheUnlockCode() throws Exception {
        issue(UUID.randomUUID());
        final CompletableFuture<Integer> publicKey = new CompletableFuture<>();
        bdiManager.getUnlockCode(context, new BDIManager.GetUnlockCodeCallback() {
            @Override
            public void onGetUnlockCodePublicKey(int key) { publicKey.complete(key); }

            @Override
            public void onGetUnlockCodeError(List<String> errors) { publicKey.completeExceptionally(new AssertionError(errors)); }
        });
        // The private key is returned directly by the manager from the public code, with no
        // callback.
        int privateKey = bdiManager.getUnlockCodePrivateKey(publicKey.get(5, TimeUnit.SECONDS));

        // privateKey + 1 is a key other than the right one; after the refusal the bead must still
        // be in progress.
        assertEquals("refused", clear(privateKey + 1));
        assertEquals(BDIManager.BEAD_STATUS_BEAD_IN_PROGRESS, status().getCode());
        assertEquals("cleared", clear(privateKey));
        // Read straight from the stub, so this check does not rest on the manager's status query.
        assertTrue(unit.getStatus().startsWith(BDIManager.BEAD_STATUS_NO_BEAD_ISSUED));

        // A clear left unanswered, or cleared but with the status query after it left unanswered,
        // is refused rather than never answered.
        issue(UUID.randomUUID());
        // Names in unanswered are commands the stub receives but never replies to; a ClearBead
        // left unanswered must still end in onError.
        unit.unanswered.add("ClearBead");
        assertEquals("refused", clear(privateKey));
        unit.unanswered.clear();
        // Now the clear itself is answered but the status query after it is not, and this too must
        // end in a refusal.
        unit.unanswered.add("QueryBead");
        assertEquals("refused", clear(privateKey));
    }

    // On a phone without Bluetooth the paired list is refreshed empty.
    @Test
    public void noPairedDevicesWithoutBluetooth() {
        // Set before the manager is built, so its refresh runs on a phone that reports no
        // Bluetooth support.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothManager bluetoothManager = new BluetoothManager(context, null);
        bluetoothManager.refreshPairedDevices();
        assertTrue(bluetoothManager.getPairedDevices().isEmpty());
    }

    // The phone's stack reports the link gone while the app awaits a reply that will not come (an
    // image sent outside the bootloader): the disconnect is handled at once and the wait ends.
    @Test
    public void linkLostWhileAwaitingAReplyIsHandledAtOnce() throws Exception {
        final CompletableFuture<Boolean> updated = new CompletableFuture<>();
        bdiManager.updateFirmware(new byte[]{1, 2, 3}, updated::complete);
        // Gives the update time to send its image and start waiting for a reply before the link
        // drops.
        Thread.sleep(200);
        long start = System.currentTimeMillis();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.mac);
        // The broadcast the phone's stack sends on a lost link, carrying the device for the unit's
        // own address.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Under ten seconds shows the wait ended on the disconnect rather than running on.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(BluetoothManager.ConnectionState.Disconnected, bdiManager.getConnectionState());
        // The update reports false through its callback rather than never answering.
        assertFalse(updated.get(5, TimeUnit.SECONDS));
    }

    /**
     * Issues a bead with the given UUID and returns what the unit reported for it; an error from
     * the unit fails the test.
     */
    private IssuedBeadData issue(UUID uuid) throws Exception {
        final CompletableFuture<IssuedBeadData> issued = new CompletableFuture<>();
        bdiManager.issueBead(context, uuid, new BDIManager.IssueBeadCallback() {
            @Override
            public void onIssueBeadSuccessful(IssuedBeadData issueBeadData) { issued.complete(issueBeadData); }

            @Override
            public void onIssueBeadFailure(List<String> errors) { issued.completeExceptionally(new AssertionError(errors)); }
        });
        return issued.get(5, TimeUnit.SECONDS);
    }

    /**
     * Both callbacks complete normally, so a refusal is a result to assert rather than a test
     * failure; the 10-second limit, twice the others, is the time within which the unanswered
     * cases in the unlock test must be refused.
     */
    private String clear(int privateKey) throws Exception {
        final CompletableFuture<String> result = new CompletableFuture<>();
        bdiManager.clearActiveBead(context, privateKey, new BDIManager.ClearActiveBeadCallback() {
            @Override
            public void onSuccess(String status) { result.complete("cleared"); }

            @Override
            public void onError(List<String> errors) { result.complete("refused"); }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    private BDIResponseCode status() throws Exception {
        final CompletableFuture<BDIResponseCode> status = new CompletableFuture<>();
        // getStatus takes a single-method callback, so the future's complete method serves as it.
        bdiManager.getStatus(status::complete);
        return status.get(5, TimeUnit.SECONDS);
    }

    private BeadInfo beadInfo() throws Exception {
        final CompletableFuture<BeadInfo> info = new CompletableFuture<>();
        bdiManager.getBeadInfo(context, new BDIManager.GetBeadInfoCallback() {
            @Override
            public void onGetBeadInfo(BeadInfo beadInfo) { info.complete(beadInfo); }

            @Override
            public void onGetBeadInfoFailure(List<String> errors) { info.completeExceptionally(new AssertionError(errors)); }
        });
        return info.get(5, TimeUnit.SECONDS);
    }
}
