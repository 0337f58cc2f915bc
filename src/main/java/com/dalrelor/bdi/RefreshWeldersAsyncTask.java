/*
 * Refreshes every locally stored welder in the background, reading the list once and downloading
 * each welder by its Reference from the default server. Each download is saved with the stored
 * password kept, and becomes the current welder when the references match. Welders whose download
 * fails with WelderDoesNotExist or AccountDisabled are deleted and counted, and that count is the
 * task's result. A local broadcast goes out after each welder and another after the loop, then the
 * last-checked time is saved. Lifecycle and progress events go to the optional AsyncTaskCallback
 * on the UI thread, while OnErrorListener is called from the worker thread.
 */
package com.dalrelor.bdi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.conf.Preferences;
import com.dalrelor.bdi.interfaces.AsyncTaskCallback;

import java.net.ConnectException;
import java.util.Date;

import uk.co.elririx.cphelpers.JointManagerHelper;
import uk.co.elririx.cplogin.managers.WelderManager;

class RefreshWeldersAsyncTask extends AsyncTask<Void, RefreshWeldersAsyncTask.ProgressUpdate, Integer> {

    /**
     * Receivers registered through LocalBroadcastManager must use these exact strings; the
     * per-welder broadcast puts the welder's Reference under the UUID extra key.
     */
    public static String MESSAGE_WELDERS_UPDATED = "com.dalrelor.bluebox.RefreshWeldersAsyncTask.MESSAGE_WELDERS_UPDATED";
    public static String MESSAGE_WELDER_CHANGED_ACTION = "com.dalrelor.bluebox.RefreshWeldersAsyncTask.MESSAGE_WELDER_CHANGED_ACTION";
    public static String MESSAGE_WELDER_UPDATED_EXTRA_WELDER_UUID = "com.dalrelor.bluebox.RefreshWeldersAsyncTask.MESSAGE_WELDER_UPDATED_EXTRA_WELDER_UUID";

    private static final String TAG = RefreshWeldersAsyncTask.class.getSimpleName();
    private String getLogTAG() {
        return TAG;
    }

    private final Context context;
    private final WelderManager welderManager;
    private final AsyncTaskCallback<Void, ProgressUpdate, Integer> asyncTaskCallback;
    private final OnErrorListener onErrorListener;

    interface OnErrorListener{
        void onError(String title, String message);
    }

    /**
     * Context and WelderManager are required; the callback and error listener may be null, and
     * every use of them checks for that.
     */
    RefreshWeldersAsyncTask(Context context, WelderManager welderManager, AsyncTaskCallback<Void, ProgressUpdate, Integer> asyncTaskCallback, OnErrorListener onErrorListener) {
        if (context == null) throw new IllegalArgumentException("Activity must not be null");
        if (welderManager == null) throw new IllegalArgumentException("WelderManager must not be null");

        this.context = context;
        this.welderManager = welderManager;
        this.asyncTaskCallback = asyncTaskCallback;
        this.onErrorListener = onErrorListener;
    }

    @Override
    protected void onPreExecute() {
        Log.v(getLogTAG(), "Pre execute");

        super.onPreExecute();
        if (asyncTaskCallback != null) {
            asyncTaskCallback.onPreExecute();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.v(getLogTAG(), "Running");

        int welderRemovedCount = 0;
        try {
            // With no welders, whether getWelders returns null or an empty array, no broadcast is
            // sent, but the last-checked date is still saved and the result is 0.
            if (welderManager.getWelders() != null && welderManager.getWelders().length > 0) {
                // Cancellation is checked only between welders. The list is read once, so a welder
                // deleted on the way does not shift the ones after it.
                WelderManager.Welder[] welders = welderManager.getWelders();
                for (int i = 0; i < welders.length && !isCancelled(); i++) {
                    WelderManager.Welder welder = welders[i];
                    Log.v(getLogTAG(), String.format("Updating %s (%s)", welder.Name, welder.Reference));
                    // Progress is published once before and once after each welder, so with three
                    // welders the second one reports 1/3 then 2/3.
                    publishProgress(new ProgressUpdate(i, welders.length, String.valueOf(welder)));

                    try {
                        WelderManager.Welder updatedWelder = welderManager.DownloadWelder(JointManagerHelper.GetDefaultServer(), welder.Reference);
                        if (updatedWelder != null) {
                            // The local password is copied onto the downloaded record so that
                            // saving it keeps the password already stored on the device.
                            updatedWelder.Password = welder.Password;
                            welderManager.SaveWelder(updatedWelder);

                            //Is this welder currently selected?
                            WelderManager.Welder currentlySelectedWelder = WelderManager.getInstance().getWelder();
                            if(currentlySelectedWelder != null) {
                                // Selection is matched by Reference, not identity, so the selected
                                // welder is replaced by the freshly downloaded object.
                                if (currentlySelectedWelder.Reference.equals(updatedWelder.Reference)) {
                                    welderManager.setWelder(updatedWelder);
                                }
                            }
                        }
                        else
                        {
                            // A null download is reported, but the welder is kept and the loop
                            // moves on.
                            if(onErrorListener != null) onErrorListener.onError(context.getResources().getString(R.string.dialog_error), context.getResources().getString(R.string.weldermanager_unable_to_download_welder));
                        }
                    } catch (Exception e) {
                        String errorMessage;
                        Log.e(getLogTAG(), "Unable to download welder", e);
                        if (e instanceof WelderManager.WelderException) {
                            // Only these two error codes remove the local welder and add to the
                            // result; any other failure leaves it stored, and each welder's
                            // failure is reported on its own.
                            if (((WelderManager.WelderException) e).getErrorCodeEnum() == WelderManager.WelderException.ErrorCode.WelderDoesNotExist
                                    || ((WelderManager.WelderException) e).getErrorCodeEnum() == WelderManager.WelderException.ErrorCode.AccountDisabled) {
                                welderRemovedCount++;
                                welderManager.DeleteWelder(welder);

                            }
                            errorMessage = e.getMessage();
                        }
                        else if(e instanceof ConnectException) {
                            errorMessage = context.getResources().getString(R.string.dialog_error_unable_to_connect_to_server);
                        }
                        else
                        {
                            errorMessage = context.getResources().getString(R.string.dialog_error_unknown_message);
                        }

                        if(onErrorListener != null) onErrorListener.onError(context.getResources().getString(R.string.dialog_error), errorMessage);
                    }

                    // This is sent for every welder reached, whether it was updated, failed or
                    // deleted, so listeners cannot tell the outcome from this broadcast alone.
                    Intent intent = new Intent(MESSAGE_WELDER_CHANGED_ACTION);
                    intent.putExtra(MESSAGE_WELDER_UPDATED_EXTRA_WELDER_UUID, welder.Reference);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    publishProgress(new ProgressUpdate(i + 1, welders.length, String.valueOf(welder)));
                }

                // This is also sent when cancellation stopped the loop early, and the last-checked
                // date is then saved too.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MESSAGE_WELDERS_UPDATED));
            }

            Preferences.setWelderLastChecked(context, new Date());
        } catch (Exception e) {
            Log.e(getLogTAG(), "Unable to get welders", e);
            if(onErrorListener != null) onErrorListener.onError(context.getResources().getString(R.string.dialog_error), context.getResources().getString(R.string.weldermanager_unable_to_get_welders));
        }
        return welderRemovedCount;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Log.v(getLogTAG(), "Cancelled");

        if(asyncTaskCallback != null) {
            asyncTaskCallback.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(Integer removedWelderCount) {
        super.onPostExecute(removedWelderCount);

        Log.v(getLogTAG(), "Finished");

        if(asyncTaskCallback != null) {
            asyncTaskCallback.onPostExecute(removedWelderCount);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... progressUpdates) {
        super.onProgressUpdate(progressUpdates);

        // Only the first update is logged, which covers them all here since each publishProgress
        // call passes one; the whole array is still forwarded.
        ProgressUpdate progressUpdate = progressUpdates[0];
        Log.v(getLogTAG(), String.format("Update progress: %s (%d/%d) ", progressUpdate.message, progressUpdate.current, progressUpdate.max));

        if(asyncTaskCallback != null) {
            asyncTaskCallback.onProgressUpdate(progressUpdates);
        }
    }

    /**
     * This is an inner rather than static class so the Welder constructor can reach the task's
     * context; current and max are steps done and the total welder count.
     */
    public class ProgressUpdate
    {
        int current;
        int max;
        public String message;
        ProgressUpdate(int current, int max, String message)
        {
            this.current = current;
            this.max = max;
            this.message = message;
        }
        ProgressUpdate(int current, int max, com.dalrelor.bdi.logic.WelderManager.Welder welder)
        {
            // A null welder gives a null message; otherwise the welder's Name is formatted into
            // the refreshing-welder string.
            this(current, max, welder != null ? String.format(context.getResources().getString(R.string.weldermanager_refreshing_welder), welder.Name) : null);
        }
    }
}
