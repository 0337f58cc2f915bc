package com.dalrelor.bdi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalrelor.bdi.AppRun;
import com.dalrelor.bdi.data.LocalData;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.objects.Photo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.BdiUnit;

// The rules under the bead jobs: how the unit's bead and upload codes decide where a finalised bead
// goes (Temp or Pending) and whether its log is fetched, and what becomes of a bead never issued.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeadDataLogicTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocalData localData = new LocalData();
    private BdiUnit unit;
    private BDIDataLogic logic;

    @Before
    public void connect() throws Exception {
        unit = BdiUnit.pair(new BdiUnit("BDI-0001", "00:11:22:AA:BB:CC"));
        unit.fwVersion = "2.4.1.0";
        logic = new BDIDataLogic(context, localData, null, null, null);
        logic.setBDIManager(AppRun.connect(unit.mac));
    }

    // BS001 (not finished) marks the bead failed, and BS101 (not ready to upload) keeps it in Temp.
    @Test
    public void aBeadTheUnitHasNotFinishedStaysInTempAsFailed() throws Exception {
        UUID bead = issue();
        finalise();

        assertTrue(localData.getBDIData(context, BeadDataStatus.Temp, bead).getFailed());
        assertTrue(localData.getBeadDataInStatus(context, BeadDataStatus.Pending).isEmpty());
    }

    // BS003 with BS103 and the log already received: the bead goes to Pending as passed, without its
    // log being asked for again.
    @Test
    public void aCompleteBeadWhoseLogIsHereGoesToPendingWithoutFetchingIt() throws Exception {
        UUID bead = issue();
        logic.getBDIData().setBDILogReceivedDate(new Date());
        logic.saveTempBeadData();
        List<String> none = Collections.emptyList();
        unit.endBead("BS003:Bead complete", "BS103:Bead uploaded", none, none, Collections.singletonList("Time,Pressure"));
        finalise();

        BeadData pending = localData.getBDIData(context, BeadDataStatus.Pending, bead);
        assertFalse(pending.getFailed());
        assertNull(pending.getBDILog().getBeadUUID());
        assertFalse(localData.getBeadDataInStatus(context, BeadDataStatus.Temp).contains(bead));
    }

    // A bead whose Temp file has gone by the time it is finalised ends in the finalise error, not in a
    // wait for a callback that never comes.
    @Test
    public void aBeadWhoseTempFileIsGoneEndsInAFinaliseError() throws Exception {
        UUID bead = issue();
        assertTrue(new File(localData.getBDIDataPath(context, BeadDataStatus.Temp, bead), "bdidata.json").delete());
        final CompletableFuture<Boolean> finalised = new CompletableFuture<>();
        logic.finaliseBead(new BDIDataLogic.FinaliseBeadCallback() {
            @Override
            public void onFinalised() { finalised.complete(true); }

            @Override
            public void onFinaliseError(List<String> errors) { finalised.complete(false); }
        });
        assertFalse(finalised.get(5, TimeUnit.SECONDS));
    }

    // A bead never issued leaves nothing in Temp: a disconnect deletes it, and so does a cancel,
    // which starts a new bead.
    @Test
    public void aBeadNeverIssuedIsDeletedOnDisconnectOrCancel() throws Exception {
        logic.updateJobDetails(new JobDetails());
        UUID first = logic.getBDIData().getUUID();
        assertTrue(localData.getBeadDataInStatus(context, BeadDataStatus.Temp).contains(first));
        logic.onDisconnected(context);
        assertFalse(localData.getBeadDataInStatus(context, BeadDataStatus.Temp).contains(first));
        assertNull(logic.getBDIData());

        logic.updateJobDetails(new JobDetails());
        UUID second = logic.getBDIData().getUUID();
        final CompletableFuture<Boolean> cancelled = new CompletableFuture<>();
        logic.cancelBead(true, new BDIDataLogic.CancelBeadCallback() {
            @Override
            public void onSuccess() { cancelled.complete(true); }

            @Override
            public void onError(List<String> errors) { cancelled.completeExceptionally(new AssertionError(errors)); }
        });
        assertTrue(cancelled.get(5, TimeUnit.SECONDS));
        assertFalse(localData.getBeadDataInStatus(context, BeadDataStatus.Temp).contains(second));
        assertEquals(BDIDataLogic.BeadStage.NotIssued, logic.getBeadStage());
    }

    // A bead not yet on disk: a disconnect drops it, it reads as null, and its first photo makes its
    // folder; a smart form result from a full path lands in Temp by its file name.
    @Test
    public void aBeadNotYetSavedIsDroppedReadAsNullAndTakesPhotos() throws Exception {
        logic.initialiseNewBead();
        UUID bead = logic.getBDIData().getUUID();
        logic.onDisconnected(context);
        assertNull(logic.getBDIData());
        assertNull(localData.getBDIData(context, BeadDataStatus.Temp, bead));

        File source = new File(context.getCacheDir(), "photo.jpg");
        Files.write(source.toPath(), new byte[512]);
        assertNotNull(localData.importBDIDataPhoto(context, BeadDataStatus.Temp, bead, source.getAbsolutePath(), Photo.PhotoType.Before, 0));
        localData.importSmartFormResult(context, source.getAbsolutePath(), null);
        assertTrue(new File(localData.getBDIDataRootPath(context), "Temp/photo.jpg").isFile());
    }

    private UUID issue() throws Exception {
        logic.updateJobDetails(new JobDetails());
        final CompletableFuture<Boolean> issued = new CompletableFuture<>();
        logic.issueBead(context, new BDIDataLogic.IssueNewBeadCallback() {
            @Override
            public void onSuccess() { issued.complete(true); }

            @Override
            public void onError(List<String> errors) { issued.completeExceptionally(new AssertionError(errors)); }
        });
        issued.get(5, TimeUnit.SECONDS);
        logic.saveTempBeadData();
        return logic.getBDIData().getUUID();
    }

    private void finalise() throws Exception {
        final CompletableFuture<Boolean> finalised = new CompletableFuture<>();
        logic.finaliseBead(new BDIDataLogic.FinaliseBeadCallback() {
            @Override
            public void onFinalised() { finalised.complete(true); }

            @Override
            public void onFinaliseError(List<String> errors) { finalised.completeExceptionally(new AssertionError(errors)); }
        });
        finalised.get(5, TimeUnit.SECONDS);
    }
}
