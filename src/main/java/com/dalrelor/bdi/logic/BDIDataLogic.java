/*
 * Holds one bead record (BeadData) and moves it through its lifecycle: it is created locally,
 * issued by the connected box through BDIManager, filled with job details, parameters, location,
 * photos and forms, and then finalised or cancelled. Most changes are written to Temp local
 * storage through ILocalData. saveNewBeadData stamps completion, moves the record from Temp to
 * Pending and starts a fresh bead. Device operations are asynchronous: each method passes a
 * callback to BDIManager, updates beadData inside it, and only then notifies its own caller.
 * setBDIManager must be called before any method that touches bdiManager, and most bead methods
 * assume beadData is non-null.
 */
package com.dalrelor.bdi.logic;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dalrelor.bdi.data.ILocalData;
import com.dalrelor.bdi.exception.BDIDataReadException;
import com.dalrelor.bdi.helpers.DeviceInfoHelper;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BDILog;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.BeadInfo;
import com.dalrelor.bdi.objects.BeadParameters;
import com.dalrelor.bdi.objects.GPSCoordinates;
import com.dalrelor.bdi.objects.IssuedBeadData;
import com.dalrelor.bdi.objects.JobDetails;
import com.dalrelor.bdi.objects.OperatorBeadResult;
import com.dalrelor.bdi.objects.Photo;
import com.dalrelor.bdi.objects.SuppliedParameters;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cphelpers.FileHelper;
import uk.co.elririx.cplogin.managers.WelderManager;
import uk.co.elririx.smartforms.model.SmartFormResult;

public class BDIDataLogic {

    private final static String TAG = BDIDataLogic.class.getSimpleName();

    private String getLogTAG() { return TAG; }

    Context context;
    BDIManager bdiManager;
    /**
     * Copied onto every new bead by initialiseNewBead; either may be null, in which case the bead
     * is simply left without it.
     */
    WelderManager.Welder welder;
    WelderManager.WelderProfile welderProfile;
    ILocalData localData;
    /**
     * The single bead being worked on. It is null until initialiseNewBead runs and again after
     * onDisconnected, and it is replaced wholesale when a new bead starts or a waiting bead is
     * loaded from storage.
     */
    BeadData beadData;
    /**
     * Set only by onConnected and cleared by onDisconnected; it is kept apart from the hardware
     * record stored on the bead itself.
     */
    BDIHardwareInformation lastHardwareInformation;

    /**
     * Without supplied parameters no bead is created here, so beadData stays null until
     * initialiseNewBead or updateJobDetails runs. With them, a new bead is seeded with the caller
     * association, job details and bead parameters, copied field by field; nothing is written to
     * storage yet.
     */
    public BDIDataLogic(Context context, ILocalData localData, WelderManager.Welder welder, WelderManager.WelderProfile welderProfile, SuppliedParameters suppliedParameters) {
        this.context = context;
        this.localData = localData;
        this.welder = welder;
        this.welderProfile = welderProfile;

        if (suppliedParameters != null) {
            initialiseNewBead();
            beadData.addAssociation(suppliedParameters.getCallerApp(), suppliedParameters.getCallerAppReference());

            JobDetails jobDetails = new JobDetails();
            jobDetails.setJobRef(suppliedParameters.getJobRef());
            jobDetails.setLocationRef(suppliedParameters.getJobLocationRef());
            jobDetails.setOptionalData1(suppliedParameters.getJobOptionalData1());
            jobDetails.setOptionalData2(suppliedParameters.getJobOptionalData2());
            jobDetails.setProject(suppliedParameters.getJobProject());
            beadData.setJobDetails(jobDetails);

            BeadParameters beadParameters = new BeadParameters();
            beadParameters.setMachineBDIUUID(suppliedParameters.getBdiUUID());
            beadParameters.setPipeMaterialID(suppliedParameters.getBeadPipeMaterialID());
            beadParameters.setPipeSDR(suppliedParameters.getBeadPipeSDR());
            beadParameters.setPipeSize(suppliedParameters.getBeadPipeSize());
            beadParameters.setWeldingStandardID(suppliedParameters.getBeadWeldingStandard());
            beadParameters.setMachineSerialNumber(suppliedParameters.getMachineSerialNumber());
            beadParameters.setWeldNumber(suppliedParameters.getBeadWeldNumber());
            beadData.setBeadParameters(beadParameters);
        }
    }

    public void setBDIManager(BDIManager bdiManager) {
        this.bdiManager = bdiManager;
    }

    public BeadData getBDIData() {
        return beadData;
    }

    public BDIHardwareInformation getLastHardwareInformation() { return lastHardwareInformation; }

    // Bead handling
    public void initialiseNewBead() {
        this.beadData = new BeadData();
        // welder.Reference must be a UUID string, otherwise UUID.fromString throws
        // IllegalArgumentException.
        if (welder != null) this.beadData.setWelder(UUID.fromString(welder.Reference));
        if (welderProfile != null) beadData.setWelderProfile(this.welderProfile);
        // Starts with an empty hardware record so the bead has one before issueBead replaces it
        // with what the box reports.
        this.beadData.setBDIHardwareInformation(new BDIHardwareInformation());
        this.beadData.setDeviceInfo(DeviceInfoHelper.getDeviceInfo(this.context));
    }

    /**
     * Unlock a locked down machine.
     * @param context
     * @param callback
     */
    public void releaseLockdown(Context context, final ReleaseLockdownModeCallback callback) {
        bdiManager.releaseLockdownMode(context, new BDIManager.ReleaseLockdownModeCallback() {
            @Override
            public void onReleaseLockdownModeSuccessful() {
                callback.onSuccess();
            }

            @Override
            public void onReleaseLockdownModeError(List<String> errors) {
                Log.e(getLogTAG(), Arrays.toString(errors.toArray()));
                // Clearing the issued date puts getBeadStage back to NotIssued (unless pre-BDI
                // photos are already marked complete) and lets canDisconnectWithoutCancelling
                // return true. The change is not saved to storage here.
                beadData.setBeadIssuedDate(null);
                callback.onError(errors);
            }
        });
    }

    public void issueBead(Context context, final IssueNewBeadCallback callback) {
        // The local bead UUID is sent to the box when issuing, so beadData must already exist.
        bdiManager.issueBead(context, beadData.getUUID(), new BDIManager.IssueBeadCallback() {
            @Override
            public void onIssueBeadSuccessful(final IssuedBeadData issuedBeadData) {
                // The box may hand back its own UUID for the bead; it replaces the local one only
                // when non-null.
                if (issuedBeadData.getBeadUUID() != null) beadData.setUUID(issuedBeadData.getBeadUUID());
                beadData.setBeadNumber(issuedBeadData.getBeadNumber());
                // Setting the issued date is what moves getBeadStage to BeadIssued and makes the
                // bead count as needing cancellation before disconnect.
                beadData.setBeadIssuedDate(Calendar.getInstance().getTime());

                // The hardware query runs only after a successful issue. The caller's onSuccess
                // fires from both branches, so a failed query never fails the issue.
                bdiManager.getQueryHardware(context, new BDIManager.GetQueryHardwareCallback() {
                    @Override
                    public void onGetHardwareInformationError(List<String> errors) {
                        Log.w(getLogTAG(), "Unable to get hardware information. Continuing with reduced information (control box serial only).");
                        BDIHardwareInformation hardwareInformation = new BDIHardwareInformation();
                        // Fallback record holding only the machine ID reported with the issued
                        // bead.
                        hardwareInformation.setBDIID(issuedBeadData.getMachineID());
                        beadData.setBDIHardwareInformation(hardwareInformation);
                        callback.onSuccess();
                    }

                    @Override
                    public void onGetHardwareInformation(BDIHardwareInformation hardwareInformation) {
                        beadData.setBDIHardwareInformation(hardwareInformation);
                        callback.onSuccess();
                    }
                });
            }

            @Override
            public void onIssueBeadFailure(List<String> errors) {
                Log.e(getLogTAG(), Arrays.toString(errors.toArray()));
                beadData.setBeadIssuedDate(null);
                callback.onError(errors);
            }
        });
    }

    /**
     * The only updater that creates a bead when none exists; the job details are saved to Temp
     * straight away.
     */
    public void updateJobDetails(JobDetails details) {
        if (beadData == null) initialiseNewBead();
        beadData.setJobDetails(details);
        saveTempBeadData();
    }

    /**
     * Assumes beadData is non-null. onSuccess is called whatever saveTempBeadData returns.
     */
    public void updateBeadParameters(BeadParameters parameters, final UpdateBeadParametersCallback callback) {
        beadData.setBeadParameters(parameters);
        saveTempBeadData();
        callback.onSuccess();
    }

    public void updateBeadLocation(Location location) {
        // A null location is ignored, leaving any earlier coordinates in place.
        if (location != null) {
            beadData.setBeadCheckLocationCoordinates(new GPSCoordinates(location));
        }
    }

    public void setPreBDIPhotosComplete() {
        beadData.setPreBDIPhotosCompleted(true);
    }

    public void setOperatorResultResponse(OperatorBeadResult operatorBeadResult) {
        beadData.setOperatorBeadResult(operatorBeadResult);
    }

    /**
     * True only when a bead exists but was never issued. In that case onDisconnected merely
     * deletes its Temp record and the box holds nothing to clear.
     */
    public boolean canDisconnectWithoutCancelling() {
        return beadData != null && beadData.getBeadIssuedDate() == null;
    }

    /**
     * Marks the bead failed and saves it before deciding how to finish. The return value says
     * whether an asynchronous box clear was started: true means the callback fires later, false
     * means it has already fired. With no bead, the call just reports success and returns false.
     */
    public Boolean cancelBead(Boolean cancelled, final CancelBeadCallback callback) {
        if (beadData == null) {
            callback.onSuccess();
            return false;
        }
        beadData.setFailed(true);
        saveTempBeadData();

        // A bead at stage NotIssued is deleted from Temp and replaced by a fresh one. Any later
        // stage (issued, or photos completed) is kept as a failed record and moved to Pending by
        // saveNewBeadData, which also starts a new bead.
        final Runnable post = () -> {
            if (getBeadStage() == BeadStage.NotIssued) {
                localData.deleteBeadData(context, BeadDataStatus.Temp, beadData.getUUID());
                initialiseNewBead();
            } else {
                saveNewBeadData();
            }
        };

        // The box is asked to clear only when connected and the bead was issued. Post runs after
        // both success and error, so the local record is settled either way. This overload fetches
        // the unlock code first and leaves the bead reset to post.
        if (bdiManager.getConnectionState() == BluetoothManager.ConnectionState.Connected && beadData.getBeadIssuedDate() != null) {
            clearActiveBead(new ClearActiveBeadCallback() {
                @Override
                public void onSuccess(String message) {
                    post.run();
                    callback.onSuccess();
                }

                @Override
                public void onError(List<String> errors) {
                    post.run();
                    callback.onError(errors);
                }
            });
            return true;
        } else {
            post.run();
            callback.onSuccess();
            return false;
        }
    }

    public void onConnected(BDIHardwareInformation hardwareInformation) {
        this.lastHardwareInformation = hardwareInformation;
    }

    /**
     * An unissued bead is removed from Temp; an issued one is saved to Temp, where beadIsWaiting
     * can later find it by UUID. In both cases the in-memory bead and hardware information are
     * dropped.
     */
    public void onDisconnected(Context context) {
        if (beadData != null) {
            if (beadData.getBeadIssuedDate() == null) {
                localData.deleteBeadData(context, BeadDataStatus.Temp, beadData.getUUID());
            } else {
                saveTempBeadData();
            }
        }
        beadData = null;
        lastHardwareInformation = null;
    }

    public BeadStage getBeadStage() {
        // Checks run from the latest stage backwards, so a bead with photos done but a cleared
        // issued date still reports PreBeadPhotosCompleted.
        if (beadData == null) return BeadStage.NoData;
        if (beadData.getPreBDIPhotosCompleted()) return BeadStage.PreBeadPhotosCompleted;
        if (beadData.getBeadIssuedDate() != null) return BeadStage.BeadIssued;
        return BeadStage.NotIssued;
    }

    public enum BeadStage {
        NoData,
        NotIssued,
        BeadIssued,
        PreBeadPhotosCompleted
    }

    //region Files & Data Results
    public String addPhoto(String path, Photo.PhotoType photoType) throws IOException {
        int rotaryCount;
        // Before photos are tagged with rotary count 0; every other type first reads the live
        // count from the box.
        if (photoType != Photo.PhotoType.Before) {
            // The latch turns the asynchronous query into a blocking wait of at most 1000 ms on
            // the calling thread.
            final CountDownLatch latch = new CountDownLatch(1);
            final Long[] readRotaryCount = new Long[1];
            List<BDIManager.QueryCommand> commands = new ArrayList<>();
            commands.add(BDIManager.QueryCommand.RotaryCount);
            bdiManager.getMultipleQuery(commands, new BDIManager.GetMultipleQueryCallback() {
                @Override
                public void onGetResults(HashMap<BDIManager.QueryCommand, Object> results) {
                    // Parses the value through its string form, so it accepts whatever numeric
                    // type the query returns.
                    readRotaryCount[0] = Long.valueOf(results.get(BDIManager.QueryCommand.RotaryCount).toString());
                    latch.countDown();
                }
            });
            try {
                latch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // -1 marks an unknown count. For example, a box that answers after 1.2 s leaves
            // readRotaryCount[0] set too late to be read; an interrupt also ends the wait early
            // with the same result.
            rotaryCount = (readRotaryCount[0] != null) ? readRotaryCount[0].intValue() : -1;
        } else {
            rotaryCount = 0;
        }

        // Imports the photo into the bead's Temp storage, tagged with the rotary count. Only a
        // non-null photo is added to the bead, and without one no path is returned.
        Photo photo = localData.importBDIDataPhoto(context, BeadDataStatus.Temp, beadData.getUUID(), path, photoType, rotaryCount);
        if (photo != null) beadData.getPhotos().add(photo);
        saveTempBeadData();

        return photo != null ? localData.getBeadDataPhotoPath(context, BeadDataStatus.Temp, beadData.getUUID(), photo.getUUID()) : null;
    }

    /**
     * Writes the form's answer payload to a file whose Temp path localData derives from the bead
     * UUID and form reference. The bead record itself is not changed or saved, and beadData must
     * be non-null.
     */
    public File addSmartForm(SmartFormResult result) throws NullPointerException, IOException {
        String path = localData.getBeadDataSmartFormPath(context, BeadDataStatus.Temp, beadData.getUUID(), result.SmartForm.Reference);
        File file = new File(path);
        FileHelper.write(result.AnswerPayload, file);
        return file;
    }

    public Boolean saveTempBeadData() {
        // Returns the storage result; most callers in this class ignore it.
        return localData.saveTempBDIData(context, beadData);
    }

    public Boolean saveNewBeadData() {
        // The order matters: the completion date and status flags are set and written to Temp
        // before the move, so the Pending copy carries them. Afterwards a fresh bead replaces this
        // one whether or not the move succeeded, so the return value is the only sign of failure.
        beadData.setCompletedDate(Calendar.getInstance().getTime());

        // Flags are refreshed first so the bead gets current values rather than stale ones.
        StatusManager.getInstance().updateStatusFlags();
        beadData.setAppStatusFlags(StatusManager.getInstance().getStatusFlags());

        saveTempBeadData();
        Boolean result = localData.moveBDIData(context, BeadDataStatus.Temp, BeadDataStatus.Pending, beadData.getUUID());
        initialiseNewBead();
        return result;
    }

    public Boolean finaliseBead(final FinaliseBeadCallback callback) {
        // If processWaitingBead returns false (read error or no Temp data), the finalise error
        // callback is called.
        return bdiManager.getBeadInfo(context, new BDIManager.GetBeadInfoCallback() {
            @Override
            public void onGetBeadInfoFailure(List<String> errors) {
                callback.onFinaliseError(errors);
            }

            @Override
            public void onGetBeadInfo(BeadInfo info) {
                if (!processWaitingBead(info, new ProcessWaitingBeadCallback() {
                    @Override
                    public void onProcesssed() {
                        saveTempBeadData();
                        callback.onFinalised();
                    }
                })) {
                    callback.onFinaliseError(Arrays.asList("Unable to read the bead data"));
                }
            }
        });
    }

    /**
     * Utility method to retrieve the unlock code from the box.
     * @return result of the unlock code request
     */
    public Boolean getUnlockCode(final GetUnlockCodeCallback callback) {
        // The box supplies only the public key; bdiManager derives the private key locally, and
        // both are passed on.
        return bdiManager.getUnlockCode(context, new BDIManager.GetUnlockCodeCallback() {
            @Override
            public void onGetUnlockCodePublicKey(int publicKey) {
                int privateKey = bdiManager.getUnlockCodePrivateKey(publicKey);
                callback.onGetUnlockCode(publicKey, privateKey);
            }

            @Override
            public void onGetUnlockCodeError(List<String> errors) {
                callback.onGetUnlockCodeError(errors);
            }
        });
    }

    private Boolean clearActiveBead(final ClearActiveBeadCallback callback) {
        // Errors from either the unlock-code step or the clear step reach callback.onError. Unlike
        // the public overload, this one leaves beadData untouched on success.
        return getUnlockCode(new GetUnlockCodeCallback() {
            @Override
            public void onGetUnlockCode(int publicKey, int privateKey) {
                bdiManager.clearActiveBead(context, privateKey, new BDIManager.ClearActiveBeadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(List<String> errors) {
                        callback.onError(errors);
                    }
                });
            }

            @Override
            public void onGetUnlockCodeError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public Boolean clearActiveBead(int privateKey, final ClearActiveBeadCallback callback) {
        // The caller supplies the private key directly. On success a new bead is started before
        // the caller is told.
        return bdiManager.clearActiveBead(context, privateKey, new BDIManager.ClearActiveBeadCallback() {
            @Override
            public void onSuccess(String result) {
                initialiseNewBead();
                callback.onSuccess(result);
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public interface ClearActiveBeadCallback {
        void onSuccess(String response);
        void onError(List<String> errors);
    }

    public interface GetUnlockCodeCallback {
        void onGetUnlockCode(int publicKey, int privateKey);
        void onGetUnlockCodeError(List<String> errors);
    }

    public interface FinaliseBeadCallback {
        void onFinalised();
        void onFinaliseError(List<String> errors);
    }

    /**
     * fileExists reports whether the box's bead was found among local Temp records and loaded.
     */
    public interface BeadIsWaitingCallback {
        void onGetBeadIsWaiting(BeadInfo info, Boolean fileExists);
        void onGetNoBeadWaiting();
        void onGetBeadIsWaitingError(List<String> errors);
    }

    public boolean beadIsWaiting(final Context context, final BeadIsWaitingCallback callback) {
        // A null status or the no-bead-issued code counts as nothing waiting; any other status
        // leads to fetching the bead info.
        return bdiManager.getStatus(new BDIManager.GetStatusCallback() {
            @Override
            public void onGetStatus(BDIResponseCode responseCode) {
                if (responseCode == null || responseCode.getCode().equalsIgnoreCase(BDIManager.BEAD_STATUS_NO_BEAD_ISSUED)) {
                    callback.onGetNoBeadWaiting();
                    return;
                } else {
                    bdiManager.getBeadInfo(context, new BDIManager.GetBeadInfoCallback() {
                        @Override
                        public void onGetBeadInfoFailure(List<String> errors) {
                            callback.onGetBeadIsWaitingError(errors);
                        }

                        @Override
                        public void onGetBeadInfo(BeadInfo info) {
                            Boolean hasData = false;
                            // hasData is true only when the box returns a UUID present in local
                            // Temp storage. That record then replaces beadData. A read error is
                            // only logged, so the callback still receives true while beadData
                            // keeps its earlier value.
                            if (info.getBeadUUID() != null) {
                                hasData = uuidPresentOnDeviceAsTemp(info.getBeadUUID());
                            } else {
                                Log.w(getLogTAG(), "No UUID returned. Unable to deal with");
                            }
                            if (hasData) {
                                try {
                                    beadData = localData.getBDIData(context, BeadDataStatus.Temp, info.getBeadUUID());
                                } catch (BDIDataReadException e) {
                                    Log.e(getLogTAG(), "Unable to read data", e);
                                }
                            }

                            callback.onGetBeadIsWaiting(info, hasData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reloads the bead named by beadInfo from Temp storage, replacing beadData, and then applies
     * the box's bead and upload statuses. It returns false only when loading throws IOException or
     * yields null; every status path returns true, even those that finish later through callbacks.
     */
    public boolean processWaitingBead(BeadInfo beadInfo, ProcessWaitingBeadCallback callback) {
        if (beadInfo == null) throw new IllegalArgumentException("Info must not be null");

        try {
            beadData = localData.getBDIData(localData.getBDIDataPath(context, BeadDataStatus.Temp, beadInfo.getBeadUUID()));
        } catch (IOException e) {
            Log.e(getLogTAG(), e.getMessage());
            return false;
        }

        if (beadData == null) return false;

        // Both status objects must be non-null. Bead in progress or failed sets the failed flag,
        // with failed also recording each failure code; complete clears it; no-bead-issued or an
        // unknown code leaves the loaded value.
        String beadStatus = beadInfo.getBeadStatus().getCode();
        // For the upload status, no-bead-to-upload, already-uploaded with a log received, and
        // unknown codes move the bead to Pending at once. Not-ready leaves it in Temp unsaved.
        // Not-uploaded, or already-uploaded with no log received, downloads the log first.
        String uploadStatus = beadInfo.getUploadStatus().getCode();

        // Deal with the bead status
        if (beadStatus.equalsIgnoreCase(BDIManager.BEAD_STATUS_NO_BEAD_ISSUED)) {
            Log.w(getLogTAG(), "Bead not issued?");
        } else if (beadStatus.equalsIgnoreCase(BDIManager.BEAD_STATUS_BEAD_IN_PROGRESS)) {
            // Bead not started
            // TODO: Help
            beadData.setFailed(true);
        } else if (beadStatus.equalsIgnoreCase(BDIManager.BEAD_STATUS_BEAD_FAILED)) {
            // Bead failed end check.
            beadData.setFailed(true);
            for (BDIResponseCode failureStatus : beadInfo.getFailureStatuses())
                beadData.addFailureStatus(failureStatus.getCode());
        } else if (beadStatus.equalsIgnoreCase(BDIManager.BEAD_STATUS_BEAD_COMPLETE)) {
            // Bead complete.
            beadData.setFailed(false);
        }

        // Deal with the upload status
        if (uploadStatus.equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_NO_BEAD_TO_UPLOAD)) {
            // TODO: Query actual data to determine if there is or request resend?
            saveTempBeadData();
            saveNewBeadData();
            callback.onProcesssed();
            return true;
        } else if (uploadStatus.equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_NOT_READY)) {
            // Bead not ready to upload.
            // TODO: Help!
            Log.w(getLogTAG(), "Bead not ready to upload. Help.");
            // The bead is neither saved nor moved; it stays in Temp and in memory.
            callback.onProcesssed();
        } else if (uploadStatus.equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_NOT_UPLOADED) || (uploadStatus.equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_ALREADY_UPLOADED) && beadData.getBDILogReceivedDate() == null)) {
            // Download the data if not already on the device.
            downloadBeadData(new DownloadBeadDataCallback() {
                @Override
                public void onDownloaded() {
                    saveTempBeadData();
                    // Moving to Pending also starts a new bead, so beadData no longer refers to
                    // the processed bead after this line.
                    saveNewBeadData();
                    // The box is cleared only after the data is safely in Pending. Processing is
                    // reported done whether the clear succeeds or fails.
                    clearActiveBead(new ClearActiveBeadCallback() {
                        @Override
                        public void onSuccess(String response) {
                            callback.onProcesssed();
                        }

                        @Override
                        public void onError(List<String> errors) {
                            callback.onProcesssed();
                        }
                    });
                }
            });
        } else if (uploadStatus.equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_ALREADY_UPLOADED)) {
            // Only reached when a log received date is set, because the null-date case matched the
            // download branch above.
            saveTempBeadData();
            saveNewBeadData();
            callback.onProcesssed();
            return true;
        } else {
            saveTempBeadData();
            saveNewBeadData();
            // Returned an unknown code. Can't do anything with this. Log an error?
            callback.onProcesssed();
        }

        // Reached by the not-ready and unknown-code branches, and by the download branch before
        // its download has finished.
        return true;
    }

    public interface ProcessWaitingBeadCallback {
        void onProcesssed();
    }

    public String getPhotoPath(UUID beadDataUUID, BeadDataStatus status, Photo photo) throws IOException {
        // Works for any storage status, not only Temp; a null photo is rejected before the path
        // lookup.
        if (photo == null) throw new IllegalArgumentException("Photo must not be null");
        return localData.getBeadDataPhotoPath(context, status, beadDataUUID, photo.getUUID());
    }
    //endregion

    public int requeueErrored(Context context) {
        // Every Error record is moved back to Pending and counted. moveBDIData's result is not
        // checked, so the count is of attempts. If listing the Error records throws IOException, 0
        // is returned.
        int done = 0;
        try {
            List<UUID> errorUUIDs = localData.getBeadDataInStatus(context, BeadDataStatus.Error);
            for (final UUID errorUUID : errorUUIDs) {
                localData.moveBDIData(context, BeadDataStatus.Error, BeadDataStatus.Pending, errorUUID);
                done += 1;
            }
        } catch (IOException e) {
            Log.e(getLogTAG(), "Unable to get bead data", e);
        }
        return done;
    }

    // Utilities
    private Boolean downloadBeadData(final DownloadBeadDataCallback callback) {
        // On success the log is stored with a received date. On failure, whatever log came back is
        // still stored, the bead is marked failed and the date is left null. Both paths save to
        // Temp and call onDownloaded, so processWaitingBead continues either way.
        return bdiManager.getBDILog(context, beadData.getUUID(), new BDIManager.GetBDILogCallback() {
            @Override
            public void onGetBDILog(BDILog bdiLog) {
                beadData.setBDILog(bdiLog);
                beadData.setBDILogReceivedDate(new Date());
                saveTempBeadData();
                callback.onDownloaded();
            }

            @Override
            public void onGetBDILogFailure(BDILog bdiLog) {
                beadData.setFailed(true);
                beadData.setBDILog(bdiLog);
                // A null date means a later processWaitingBead pass on an already-uploaded bead
                // would take the download branch again.
                beadData.setBDILogReceivedDate(null);
                saveTempBeadData();
                callback.onDownloaded();
            }
        });
    }

    public interface DownloadBeadDataCallback {
        void onDownloaded();
    }

    private Boolean uuidPresentOnDeviceAsTemp(UUID beadDataUUID) {
        try {
            // Linear scan of the Temp listing; an IOException while listing is printed and treated
            // as not present.
            List<UUID> existingUUIDs = localData.getBeadDataInStatus(context, BeadDataStatus.Temp);
            for (UUID existingUUID : existingUUIDs) {
                if (beadDataUUID.equals(existingUUID)) return true;
            }
        } catch(final IOException ex){
            ex.printStackTrace();
        }
        return false;
    }

    // Callbacks

    public interface IssueNewBeadCallback {
        void onSuccess();
        void onError(List<String> errors);
    }

    public interface UpdateControlBoxLocaleCallback {
        void onUpdateLocaleComplete();
        void onUpdateLocaleError(List<String> errors);
    }

    public interface UpdateBeadParametersCallback {
        void onSuccess();
    }

    public interface ReleaseLockdownModeCallback {
        void onSuccess();
        void onError(List<String> errors);
    }

    public interface CancelBeadCallback {
        void onSuccess();
        void onError(List<String> errors);
    }

}
