/*
 * Declares generic hooks for each stage of a background task: before start, the work itself,
 * progress, result and cancellation.
 */
package com.dalrelor.bdi.interfaces;

public interface AsyncTaskCallback<Params, Progress, Result>  {
    void doInBackground(Params... params);
    void onProgressUpdate(Progress... progress);
    void onPostExecute(Result result);
    void onPreExecute();
    void onCancelled();
}
