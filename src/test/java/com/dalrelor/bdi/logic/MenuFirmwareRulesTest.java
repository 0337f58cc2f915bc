/*
 * Runs FirmwareUpdateLogic against a paired stub unit and firmware records that the store helper
 * writes into LocalData, each carrying an image and the SHA-1 of that image. Tests vary the stored
 * records and the unit's reported version, then turn the logic's callbacks into CompletableFutures
 * whose string results name the outcome. A single assertEquals then covers both the branch taken
 * and the versions involved.
 */
package com.dalrelor.bdi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.dalrelor.bdi.AppRun;
import com.dalrelor.bdi.BDIApplication;
import com.dalrelor.bdi.R;
import com.dalrelor.bdi.data.LocalData;
import com.dalrelor.bdi.data.RemoteData;
import com.dalrelor.bdi.factory.InstallationTrackingDataFactory;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Version;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.BdiUnit;
import stubs.StubServer;

// The rules that the firmware update (job 28) rests on: which stored firmware is offered, when an update
// is offered or required, and the SHA-1 check of the image, against a connected unit.
@RunWith(RobolectricTestRunner.class)
public class MenuFirmwareRulesTest {
    private final BDIApplication app = AppRun.app();
    private final LocalData localData = new LocalData();
    private BdiUnit unit;
    private FirmwareUpdateLogic logic;

    @Before
    public void connect() throws Exception {
        unit = AppRun.pairUnit();
        unit.blVersion = "1.2.0";
        // The logic gets its own RemoteData, the same localData the tests store into, and a
        // manager connected to the unit.
        logic = new FirmwareUpdateLogic(new RemoteData(), localData, AppRun.connect(unit.mac));
    }

    @Test
    public void theNewestStoredFirmwareIsTheOneOffered() throws Exception {
        store("2.3.0.0", "2.0.0.0", new Date(1_680_000_000_000L));
        store("2.4.1.0", "2.0.0.0", new Date(1_710_000_000_000L));
        store("2.3.5.0", "2.0.0.0", new Date(1_700_000_000_000L));

        assertEquals("2.4.1.0", logic.getLatestOfflineFirmware(app).Version);
    }

    // Newer firmware is offered; the start-up check offers it only below RequiredIfVersionBelow; a unit
    // whose version cannot be read is offered it.
    @Test
    public void anUpdateIsOfferedForNewerFirmwareAndRequiredOnlyBelowItsMinimum() throws Exception {
        store("2.4.1.0", "2.0.0.0", new Date());

        assertEquals("offered 2.4.1.0 over 2.3.0.0", check("2.3.0.0", false));
        assertEquals("none", check("2.3.0.0", true));
        assertEquals("offered 2.4.1.0 over 1.9.9.0", check("1.9.9.0", true));
        // A unit already on the stored version is offered nothing.
        assertEquals("none", check("2.4.1.0", false));
        assertEquals("offered 2.4.1.0 over 0.0.0.0", check("unknown", true));
    }

    // The catalogue is asked for what is newer than the newest stored firmware: with 2.4.1.0 stored,
    // its own 2.4.1.0 does not come down again.
    @Test
    public void onlyFirmwareNewerThanTheNewestStoredIsDownloaded() throws Exception {
        // Starts the stub catalogue that RemoteData downloads from.
        StubServer.start();
        store("2.4.1.0", "2.0.0.0", new Date());
        logic.downloadLatestOfflineFirmware(app, InstallationTrackingDataFactory.getInstallationTrackingData(app, null));
        assertEquals(1, localData.getDownloadedFirmware(app, false).size());
    }

    @Test
    public void anImageWhoseSha1IsNotItsHashIsRefusedBeforeTheUnitIsTouched() throws Exception {
        OfflineFirmware firmware = store("2.4.1.0", "2.0.0.0", new Date());
        // Swaps in a different image but keeps the hash of the old one, so the two no longer
        // match.
        firmware.Firmware = Base64.encodeToString(":10000000tampered".getBytes(StandardCharsets.US_ASCII), Base64.DEFAULT);

        final CompletableFuture<String> result = new CompletableFuture<>();
        logic.updateFirmware(app, firmware, false, new FirmwareUpdateLogic.UpdateFirmwareCallback() {
            @Override
            public void onUpdateFirmwareCompleted() { result.complete("updated"); }

            @Override
            public void onUpdateFirmwareError(List<String> errorMessages) { result.complete(errorMessages.get(0)); }
        });

        assertEquals(app.getString(R.string.firmware_update_error_checksum_validation_failed), result.get(5, TimeUnit.SECONDS));
        // The unit is still in normal mode with no image, so the refusal came before any step on
        // the unit.
        assertEquals(BdiUnit.Mode.NORMAL, unit.getMode());
        assertNull(unit.getImage());
    }

    /** A firmware as the catalogue gives it (its hash is that of its own image), stored as a download is. */
    private OfflineFirmware store(String version, String requiredBelow, Date date) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] image = (":10000000" + version).getBytes(StandardCharsets.US_ASCII);
        OfflineFirmware firmware = new OfflineFirmware();
        firmware.Guid = UUID.randomUUID();
        firmware.Date = date;
        firmware.Version = version;
        firmware.RequiredIfVersionBelow = requiredBelow;
        firmware.Firmware = Base64.encodeToString(image, Base64.DEFAULT);
        // %040X pads to 40 uppercase hex digits, the full 20-byte digest; BigInteger with signum 1
        // reads the bytes as positive, and without the padding a digest that starts with a zero
        // byte would print fewer digits.
        firmware.Hash = String.format("%040X", new BigInteger(1, sha1.digest(image)));
        localData.saveDownloadedFirmware(app, firmware);
        return firmware;
    }

    private String check(String unitVersion, boolean onlyIfMandatory) throws Exception {
        // Set before each check, and each call sees the new value, so the version is read from the
        // unit every time.
        unit.fwVersion = unitVersion;
        final CompletableFuture<String> result = new CompletableFuture<>();
        logic.checkIfFirmwareUpdateAvailable(app, false, onlyIfMandatory, new FirmwareUpdateLogic.CheckFirmwareUpdateAvailableCallback() {
            @Override
            public void onUpdateAvailable(Version current, OfflineFirmware available) { result.complete("offered " + available.Version + " over " + current); }

            @Override
            public void onNoUpdateAvailable() { result.complete("none"); }

            @Override
            public void onCheckFirmwareUpdateError(List<String> errorMessages) { result.complete("error " + errorMessages); }
        });
        return result.get(5, TimeUnit.SECONDS);
    }
}
