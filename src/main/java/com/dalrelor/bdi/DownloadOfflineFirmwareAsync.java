/*
 * Downloads the latest offline firmware through FirmwareUpdateLogic off the main thread and
 * reports the outcome. An optional callback receives onPreExecute before the work and
 * onPostExecute with true or false after it, both on the main thread as AsyncTask delivers them.
 */
package com.dalrelor.bdi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrelor.bdi.logic.FirmwareUpdateLogic;
import com.dalrelor.bdi.objects.InstallationTrackingData;


public class DownloadOfflineFirmwareAsync extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "DownloadOfflineFirmwareAsync";

    private String getLogTAG() {
        return TAG;
    }

    private final Context context;

    private final InstallationTrackingData installationTrackingData;
    private final FirmwareUpdateLogic firmwareUpdateLogic;

    private final DownloadOfflineFirmwareAsyncCallback callback;

    /**
     * context and firmwareUpdateLogic are required, installationTrackingData is passed through
     * unchecked, and a null callback just turns off the notifications.
     */
    public DownloadOfflineFirmwareAsync(Context context,
                                        InstallationTrackingData installationTrackingData,
                                        FirmwareUpdateLogic firmwareUpdateLogic,
                                        DownloadOfflineFirmwareAsyncCallback callback) {
        super();

        this.context = context;
        this.installationTrackingData = installationTrackingData;
        this.firmwareUpdateLogic = firmwareUpdateLogic;
        this.callback = callback;

        // The fields are assigned before these checks, but a failed check still aborts
        // construction.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        if (firmwareUpdateLogic == null) {
            throw new IllegalArgumentException("firmwareUpdateLogic must not be null");
        }

    }

    @Override
    protected void onPreExecute() {

        if (callback != null) {
            callback.onPreExecute();
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            // Success means only that this call returned without throwing; any exception turns
            // into false below.
            this.firmwareUpdateLogic.downloadLatestOfflineFirmware(context, installationTrackingData);

            return true;

        } catch (Exception e) {
            Log.e(getLogTAG(), "Error downloading latest firmware", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {

        super.onPostExecute(success);

        // success cannot be null here because doInBackground returns only true or false.
        if (callback != null) {

            callback.onPostExecute(success);

        }

    }

    public interface DownloadOfflineFirmwareAsyncCallback {

        void onPreExecute();

        void onPostExecute(Boolean success);

    }

}
