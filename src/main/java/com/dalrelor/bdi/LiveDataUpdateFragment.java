/*
 * Shows live readings from a BDI device and polls it on a background thread while the fragment is
 * resumed. Each pass of the loop starts two asynchronous requests, a bead-info status query and a
 * multi-query. It then waits up to 5 s on a two-count latch for both callbacks, stamps the
 * last-update time and sleeps 100 ms. Results reach the views through the host activity's UI
 * thread. When the bead status shows the bead has ended and the upload status matches one of two
 * codes, polling stops, later resumes no longer restart it, and the host gets the statuses.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.helpers.BooleanHelper;
import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.objects.BDIHardwareInformation;
import com.dalrelor.bdi.objects.BDIResponseCode;
import com.dalrelor.bdi.objects.BeadInfo;
import com.dalrelor.bdi.objects.Version;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LiveDataUpdateFragment extends Fragment {

    private static final String TAG = LiveDataUpdateFragment.class.getSimpleName();
    private String getLogTAG(){
        return TAG;
    }

    /**
     * Set only by newInstance, so a fragment built through the empty constructor has no manager.
     */
    private BDIManager bdiManager;
    /**
     * onCreateView reads its firmware version, so it must be non-null before the view is created.
     */
    private BDIHardwareInformation bdiHardwareInformation;

    private TextView deviceBeadOutTextView;
    private TextView deviceBeadInTextView;
    private TextView deviceStatusTextView;
    private TextView deviceBeadSplitDetectedTextView;
    private TextView deviceBeadSplitDetectedInstantTextView;
    private TextView deviceLeverPositionTextView;
    private TextView deviceLastUpdateTextView;
    private TextView devicePulseCountTextView;
    private TableRow deviceBeadInTableRow;

    private OnFragmentFinishedListener fragmentFinishedCallback;
    private OnPhotoRequestedListener takePhotoRequestedCallback;
    /**
     * Written on the UI thread by start and stop, and read by the poll thread and the update
     * methods, so it is volatile.
     */
    private volatile boolean updateThreadEnabled;
    /**
     * The thread that polls now. A thread that a later start has replaced leaves its loop.
     */
    private volatile Thread updateThread;
    /**
     * Once set by finish, onResume no longer starts polling for this instance.
     */
    private boolean hasFinished = false;

    public LiveDataUpdateFragment() {
        // Required empty public constructor
    }

    protected static LiveDataUpdateFragment newInstance(@NonNull BDIManager bdiManager, BDIHardwareInformation bdiHardwareInformation) {
        // Only the manager is checked here; the hardware information is passed through as given.
        if (bdiManager == null)
            throw new IllegalArgumentException("bdiDataManager must not  be null");
        LiveDataUpdateFragment fragment = new LiveDataUpdateFragment();
        fragment.bdiManager = bdiManager;
        fragment.bdiHardwareInformation = bdiHardwareInformation;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with the manager and hardware fields that newInstance set, across
        // activity recreation, since those fields are not saved in the bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the AppCompat light theme whatever theme the host activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        LayoutInflater themedInflater = LayoutInflater.from(contextThemeWrapper);
        View view = themedInflater.inflate(R.layout.fragment_live_device_data, container, false);

        deviceLastUpdateTextView = view.findViewById(R.id.textview_last_update);
        deviceStatusTextView = view.findViewById(R.id.textview_status);

        deviceBeadInTableRow = view.findViewById(R.id.tablerow_bead_in);
        deviceBeadInTextView = view.findViewById(R.id.textview_bead_in);
        deviceBeadOutTextView = view.findViewById(R.id.textview_bead_out);
        deviceLeverPositionTextView = view.findViewById(R.id.textview_lever_position);
        deviceBeadSplitDetectedTextView = view.findViewById(R.id.textview_bead_split_detected);
        deviceBeadSplitDetectedInstantTextView = view.findViewById(R.id.textview_split_sensor);
        devicePulseCountTextView = view.findViewById(R.id.textview_pulse_count);

        Version version = new Version(bdiHardwareInformation.getFirmwareVersion());
        // A firmware version equal to VERSION_1_3_0 compares as 0, so 1.3.0 and anything later
        // hide the bead-in row. updateQuery still writes to the hidden text view.
        if (version.compareTo(BDIManager.VERSION_1_3_0) >= 0) {
            deviceBeadInTableRow.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Called when fragment is linked to the parent activity
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        //Check that the activity is using the correct callback interface
        try {
            // Rethrown with the activity in the message so a host missing the interface fails as
            // soon as it attaches.
            fragmentFinishedCallback = (OnFragmentFinishedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFragmentFinishedListener");
        }

        //Check that the activity is using the correct callback interface
        try {
            takePhotoRequestedCallback = (OnPhotoRequestedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnPhotoRequestedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is set again on each resume and replaces the earlier one, which is
        // harmless.
        View takePhotoButton =  getView().findViewById(R.id.take_photo_button);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // After finish has run, returning to this screen shows the last values without polling
        // again.
        if (!hasFinished) {
            startUpdateThread();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only clears the flag. The running loop exits after its current pass, which can take up
        // to the 5 s latch wait plus the 100 ms sleep, even when onResume starts another meanwhile.
        stopUpdateThread();
    }

    /**
     * Starts a background thread which queries the BDI at regular intervals for the current status
     */
    private void startUpdateThread() {
        Log.v(getLogTAG(), "Starting update thread");
        // Set before the thread is created so the new loop passes its first check.
        updateThreadEnabled = true;
        // Each start creates a new thread. The loop checks updateThreadEnabled, and that it is still
        // the current thread, only at the top of each pass.
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (updateThreadEnabled && updateThread == Thread.currentThread()) {
                    //Because all our updates are async, let's wait till they're finished before we do the next
                    CountDownLatch countDownLatch = new CountDownLatch(2);

                    //Update all relevant data
                    List<BDIManager.QueryCommand> multiQueryCommands = new ArrayList<>();
                    multiQueryCommands.add(BDIManager.QueryCommand.QueryAll);
                    // Both calls return at once and count down later from their callbacks, one
                    // count each. If either call returns early because the flag is off, or a
                    // callback skips its count, the pass waits the full 5 s timeout.
                    updateStatus(countDownLatch);
                    updateQuery(countDownLatch, multiQueryCommands);

                    //Wait for async updates to finish then continue
                    try {
                        // A timeout only logs. The loop goes on, so a lost callback slows one pass
                        // rather than stopping polling. Each pass has its own latch, so a late
                        // count on an old latch has no effect.
                        if (!countDownLatch.await(5000, TimeUnit.MILLISECONDS))
                            Log.w(getLogTAG(), "Countdown wait timeout expired");

                        // Runs even after a timeout, so the label shows when the pass ended, not
                        // when data arrived.
                        updateLastUpdate();

                        //Sleep for a bit
                        Thread.sleep(100);
                    }catch (InterruptedException ex) {
                        // An interrupt only cuts this pass short. The loop keeps running while
                        // both conditions at its top still hold.
                        Log.w(getLogTAG(), "Thread interuprted");
                    }
                }
            }
        });
        updateThread.start();
    }

    /**
     * Stops the update thread
     */
    public void stopUpdateThread() {
        Log.v(getLogTAG(), "Stopping update thread");
        // finish also calls this, so polling ends both on pause and when the bead completes.
        updateThreadEnabled =false;
    }

    /**
     * Updates the 'Last Update' label in the primary thread
     */
    private void updateLastUpdate() {
        // Skips the label once polling is off, so a pass that ends after stop does not touch the
        // view.
        if (!updateThreadEnabled)
            return;

        final Activity activity = getActivity();
        // Checked before posting, and the activity and view are checked again inside the runnable,
        // because the fragment can detach between the post and the run.
        if (activity != null && this.isAdded()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Stop if activity no longer present
                    if (activity.isFinishing())
                        return;

                    if (getView() != null) {
                        Date date = new Date();
                        deviceLastUpdateTextView.setText(DateFormat.getTimeInstance().format(date));
                    }
                }
            });
        }
    }

    /**
     * Triggers a multi-query on the background thread then populates fields on the primary thread once done
     */
    private void updateQuery(@NonNull final CountDownLatch countDownSignal, List<BDIManager.QueryCommand> commands) {
        // Returning here leaves the latch one count short, so the loop waits out its timeout.
        if (!updateThreadEnabled)
            return;

        //Trigger multi-query
        bdiManager.getMultipleQuery(commands, new BDIManager.GetMultipleQueryCallback() {
            @Override
            public void onGetResults(HashMap<BDIManager.QueryCommand, Object> responses) {
                Log.v(getLogTAG(), responses.toString());

                try {
                    // Each value is read through toString. A missing key throws
                    // NullPointerException and a non-numeric count makes Long.valueOf throw
                    // NumberFormatException; both land in the catch below. Only the exact string
                    // "1" is true, so "0", "true" or " 1" all read as false.
                    final boolean inSwitch = "1".equals(responses.get(BDIManager.QueryCommand.InSwitch).toString());
                    final boolean outSwitch = "1".equals(responses.get(BDIManager.QueryCommand.OutSwitch).toString());
                    final boolean leverPosition = "1".equals(responses.get(BDIManager.QueryCommand.Lever).toString());
                    final long beadSplits = Long.valueOf(responses.get(BDIManager.QueryCommand.BeadSplits).toString());
                    final boolean splitSensor = "1".equals(responses.get(BDIManager.QueryCommand.SplitSensor).toString());
                    final long rotaryCount = Long.valueOf(responses.get(BDIManager.QueryCommand.RotaryCount).toString());

                    //Update UI on main thread
                    final Activity activity = getActivity();
                    // If the activity is gone or the fragment detached, nothing counts down on
                    // this path and the poll pass waits for the timeout.
                    if (activity != null && LiveDataUpdateFragment.this.isAdded()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Stop if activity no longer present
                                if (activity.isFinishing())
                                    return;

                                deviceBeadInTextView.setText(BooleanHelper.toYesNo(activity, inSwitch));
                                deviceBeadOutTextView.setText(BooleanHelper.toYesNo(activity, outSwitch));
                                deviceLeverPositionTextView.setText(BooleanHelper.toYesNo(activity, leverPosition));
                                deviceBeadSplitDetectedTextView.setText(String.valueOf(beadSplits));
                                deviceBeadSplitDetectedInstantTextView.setText(BooleanHelper.toYesNo(activity, splitSensor));
                                devicePulseCountTextView.setText(String.valueOf(rotaryCount));

                                // Counted down only after the views are set on the UI thread, so
                                // each poll pass also waits for the UI update. If the activity is
                                // finishing, the runnable returns before this line.
                                countDownSignal.countDown();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Exceptions such as NullPointerException often have no message. In that case
                    // nothing is logged, but the count still goes down.
                    if (ex.getMessage() != null)
                        Log.e(getLogTAG(), ex.getMessage());
                    countDownSignal.countDown();
                }
            }
        });
    }

    /**
     * Triggers a status query then populates fields on the primary thread once done
     */
    private void updateStatus(@NonNull final CountDownLatch countDownSignal) {
        if (!updateThreadEnabled)
            return;

        // Read once per call and may be null; the same reference is used for the request and for
        // the later UI post.
        final Activity activity = getActivity();
        bdiManager.getBeadInfo(activity, new BDIManager.GetBeadInfoCallback() {
            @Override
            public void onGetBeadInfoFailure(List<String> errors) {
                // A failed query leaves the status label as it was and only releases the latch.
                countDownSignal.countDown();
            }
            @Override
            public void onGetBeadInfo(final BeadInfo beadInfo) {
                // Any missing part counts down without updating the view.
                if (beadInfo == null || beadInfo.getBeadStatus() == null || beadInfo.getUploadStatus() == null) {
                    countDownSignal.countDown();
                    return;
                }

                final BDIResponseCode beadStatus = beadInfo.getBeadStatus();
                BDIResponseCode uploadStatus = beadInfo.getUploadStatus();
                // Matches case-insensitively: the bead status must be complete or failed, and the
                // upload status must be not-uploaded or already-uploaded. A complete bead with any
                // other upload code keeps polling. After finish this path returns without counting
                // down, so the loop waits out the timeout, skips the label and then exits on the
                // cleared flag.
                if ((beadStatus.getCode().equalsIgnoreCase(BDIManager.BEAD_STATUS_BEAD_COMPLETE) || beadStatus.getCode().equalsIgnoreCase(BDIManager.BEAD_STATUS_BEAD_FAILED)) &&
                    (uploadStatus.getCode().equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_NOT_UPLOADED) || uploadStatus.getCode().equalsIgnoreCase(BDIManager.BEAD_UPLOAD_STATUS_ALREADY_UPLOADED))) {
                    finish(beadStatus, beadInfo.getFailureStatuses());
                    return;
                }


                //Update UI on main thread
                if (activity != null && LiveDataUpdateFragment.this.isAdded()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Stop if activity no longer present
                            if (activity.isFinishing())
                                return;

                            if (getView() != null) {
                                deviceStatusTextView.setText(beadStatus.getDescription());
                            }
                        }
                    });
                }


                countDownSignal.countDown();
            }
        });
    }

    /**
     * Called when user clicks take photo button
     */
    private void takePhoto() {
        // The photo is taken entirely by the host activity; this fragment only forwards the click.
        takePhotoRequestedCallback.liveDataPhotoRequested();
    }

    /**
     * Marks this fragment as finished, stops updates and notifies the listener
     */
    private void finish(@NonNull BDIResponseCode beadStatus, @NonNull List<BDIResponseCode> failureStatuses) {
        // hasFinished is set first so a resume during the host callback will not restart polling.
        // The flag is cleared before the host is notified.
        hasFinished = true;
        stopUpdateThread();
        fragmentFinishedCallback.liveDataFragmentFinished(beadStatus, failureStatuses);
    }

    /**
     * Gets notified when fragment finishes
     */
    public interface OnFragmentFinishedListener {
        /**
         * Receives the final bead status and its failure list once, from finish.
         */
        void liveDataFragmentFinished(@NonNull BDIResponseCode beadStatus, @NonNull List<BDIResponseCode> failureStatuses);
    }

    /**
     * Gets notified when user clicks take photo button
     */
    public interface OnPhotoRequestedListener {
        void liveDataPhotoRequested();
    }
}
