/*
 * Declares the on-device store for bead data records, grouped by BeadDataStatus and keyed by UUID,
 * together with each record's photos and SmartForm results, the root folders for welder data,
 * messages and offline firmware, and the saved offline firmware list. Callers save a record into a
 * status, move it between statuses as it progresses, and read it back alone, as a list or as a
 * count. Listeners registered through BDIDataChangedHandler are told which status and UUID
 * changed. In LocalData, saves, moves and deletes fire that notification; imports and reads do
 * not.
 */
package com.dalrelor.bdi.data;

import android.content.Context;

import com.dalrelor.bdi.exception.BDIDataReadException;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Photo;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.smartforms.model.SmartFormResult;

/**
 * LocalData is the implementation here. Its records live as folders named by UUID under one folder
 * per status, each holding bdidata.json plus photo and SmartForm files.
 */
public interface ILocalData {
    BeadData getBDIData(String path);
    /**
     * In LocalData this returns null rather than throwing when the record folder is missing or its
     * JSON cannot be read.
     */
    BeadData getBDIData(Context context, BeadDataStatus status, UUID uuid) throws BDIDataReadException;
    Boolean saveBDIData(Context context, BeadDataStatus status, BeadData bdiData);
    Boolean saveTempBDIData(Context context, BeadData bdiData);
    Boolean saveNewBDIData(Context context, BeadData bdiData);
    /**
     * Copies the image into the record's folder under a new random photo reference and returns the
     * Photo entry that points to it.
     */
    Photo importBDIDataPhoto(Context context, BeadDataStatus status, UUID uuid, String photoPath,
                             Photo.PhotoType photoType, int pulseCount) throws IOException;
    SmartFormResult importSmartFormResult(Context context, String smartformResultPath, SmartFormResult smartFormResult) throws NullPointerException, IOException;
    Boolean moveBDIData(Context context, BeadDataStatus sourceStatus, BeadDataStatus destStatus, UUID uuid);
    /**
     * Takes the record folder itself; its folder name must be the record's UUID, because that name
     * is parsed as the UUID for the change notification.
     */
    Boolean moveBDIData(Context context, File current, BeadDataStatus destStatus);
    Boolean deleteBeadData(Context context, BeadDataStatus status, UUID uuid);
    String getBDIDataPath(Context context, BeadDataStatus status, UUID uuid) throws IOException;
    String getBeadDataPhotoPath(Context context, BeadDataStatus status, UUID uuid, UUID photoRef) throws IOException;
    String getBeadDataSmartFormPath(Context context, BeadDataStatus status, UUID uuid, String smartFormId);
    List<BeadData> getBDIData(Context context, BeadDataStatus status, int maxResults) throws IOException, BDIDataReadException;
    int getBDIDataCount(Context context, BeadDataStatus status) throws IOException;
    /**
     * Works out the status from a file path alone by looking for a folder named after a status,
     * with no Context needed.
     */
    BeadDataStatus getBDIDataStatus(String path);
    List<UUID> getBeadDataInStatus(Context context, BeadDataStatus status) throws IOException;
    boolean isValidBDIDataPath(File bdiDataDirectory);
    boolean extractDataToExternalStorage(Context context, String targetDirectoryName) throws IOException;

    File getBDIDataRootPath(Context applicationContext);
    File getWelderDataRootPath(Context context);
    File getWelderMessagesRootPath(Context context);
    File getOfflineFirmwareDataRootPath(Context context);

    List<OfflineFirmware> getDownloadedFirmware(Context context, boolean latestOnly);
    boolean saveDownloadedFirmware(Context context, OfflineFirmware offlineFirmware);

    void registerBDIDataChangedListener(BDIDataChangedHandler bdiDataChangedHandler);
    void unregisterBDIDataChangedListener(BDIDataChangedHandler bdiDataChangedHandler);

    /**
     * Called synchronously by the store on the thread that made the change, with the status the
     * record ended up in.
     */
    interface BDIDataChangedHandler {
        void onDataChanged(BeadDataStatus status, UUID uuid);
    }

    long getFreeSpace(Context context);
}
