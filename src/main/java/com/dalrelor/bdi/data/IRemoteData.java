/*
 * Declares the server calls that go with the local store, plus a progress-listener hook for
 * tracking transfers by id.
 */
package com.dalrelor.bdi.data;

import android.content.Context;

import com.dalrelor.bdi.objects.BDIDataUploadResult;
import com.dalrelor.bdi.objects.InstallationTrackingData;
import com.dalrelor.bdi.objects.OfflineFirmware;
import com.dalrelor.bdi.objects.Version;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Server-side counterpart of ILocalData: uploads one bead's data file and fetches
 * offline firmware lists.
 */
public interface IRemoteData {
    /**
     * The id is passed next to the file so the result and any progress reports can be matched to
     * the record being uploaded.
     */
    BDIDataUploadResult uploadNewBDIData(Context context, UUID bdiDataId, File bdiDataFile, InstallationTrackingData installationTrackingData);
    /**
     * The client version and latestOnly flag go to the server, which picks the firmware entries to
     * return.
     */
    List<OfflineFirmware> downloadOfflineBDIFirmware(Context context, Version clientVersion, boolean latestOnly, InstallationTrackingData installationTrackingData);
    void registerProgressListener(IRemoteData.ProgressListener listener);
    void unregisterProgressListener(IRemoteData.ProgressListener listener);

    interface ProgressListener {
        /**
         * guid names the item being transferred, matching the id given to uploadNewBDIData.
         */
        void updateProgress(UUID guid, int progress);
    }
}
