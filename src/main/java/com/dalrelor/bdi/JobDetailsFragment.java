/*
 * Collects a job's project, job, location and two optional data references into a JobDetails
 * object and hands it to the containing activity. Each field's text watcher copies edits into
 * jobDetails as they happen, and updateUI copies jobDetails back into the fields. Scan buttons ask
 * the activity for a barcode through OnFragmentFinishedListener, and scanned values come in
 * through setProjectRef and the setOptionalData methods. View references are looked up and all
 * listeners wired in onResume, so the setters and updateUI need onResume to have run first.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.objects.JobDetails;

import uk.co.elririx.smartforms.SmartFormManager;

public class JobDetailsFragment extends Fragment
{
    /**
     * Never null: newInstance substitutes a new JobDetails for null, and Clear replaces it with a
     * new one. It is held in a field rather than the arguments bundle, so it survives activity
     * recreation only because the instance is retained in onCreate.
     */
    private JobDetails jobDetails;

    /**
     * These view fields stay null until onResume looks them up. The public setters must therefore
     * not be called with updateTheField true before the first resume.
     */
    private EditText projectEditText = null;
    private ImageButton scanProjectRefButton = null;
    private EditText jobRefEditText = null;
    private EditText locationRefEditText = null;
    private EditText optionalData1EditText = null;
    private ImageButton scanOptionalData1Button = null;
    private EditText optionalData2EditText = null;
    private ImageButton scanOptionalData2Button = null;
    private SmartFormManager.AlertDisposeToken disposeCurrentForm;


    /**
     * Set in onAttach from the host activity. It receives the scan requests and, on Next, the
     * finished job details.
     */
    private OnFragmentFinishedListener fragmentFinishedCallback;

    protected static JobDetailsFragment newInstance(JobDetails jobDetails)
    {
        JobDetailsFragment fragment = new JobDetailsFragment();

        // Substituting a new object for null gives the text watchers and setters an object to
        // write into from the start.
        fragment.jobDetails = (jobDetails == null) ? new JobDetails() : jobDetails;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the jobDetails field across activity recreation, since it
        // is never saved to a bundle.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflater is cloned with a Theme_AppCompat_Light wrapper, so the layout inflates with
        // that theme whatever theme the host activity uses.
        LayoutInflater themedInflater = layoutInflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light));
        View fragmentView = themedInflater.inflate(R.layout.fragment_job_details, container, false);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement OnFragmentFinishedListener. A failed cast is
            // rethrown with a message naming the activity.
            fragmentFinishedCallback = (OnFragmentFinishedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement OnFragmentFinishedListener");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // onResume runs every time the fragment returns to the foreground. Setting a click
        // listener again replaces the earlier one.
        getView().findViewById(R.id.clear_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.dialog_clear_title);
                builder.setMessage(R.string.dialog_clear_message);
                builder.setPositiveButton(R.string.action_clear, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Replacing the object drops every entered value. updateUI then shows the
                        // new object's values, and the fields' watchers write those same values
                        // back into it.
                        jobDetails = new JobDetails();
                        updateUI();
                    }
                });
                builder.setNegativeButton(R.string.action_cancel, null);
                builder.create().show();
            }
        });

        getView().findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });



        // The lookups must come before updateUI and the watchers below, which all use these
        // fields.
        projectEditText = getView().findViewById(R.id.edittext_project_ref);
        scanProjectRefButton = getView().findViewById(R.id.button_project_ref_scan);

        jobRefEditText = getView().findViewById(R.id.edittext_job_ref);
        locationRefEditText = getView().findViewById(R.id.edittext_location_ref);
        optionalData1EditText = getView().findViewById(R.id.edittext_optional_data_1);
        scanOptionalData1Button = getView().findViewById(R.id.button_optional_data_1_scan);

        optionalData2EditText = getView().findViewById(R.id.edittext_optional_data_2);
        scanOptionalData2Button = getView().findViewById(R.id.button_optional_data_2_scan);

        scanProjectRefButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.v(getTag(), "Scan project button clicked");

                fragmentFinishedCallback.projectBarcode();
            }
        });

        scanOptionalData1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.v(getTag(), "Scan optional data 1 button clicked");

                fragmentFinishedCallback.optionalData1RequestBarcode();
            }
        });

        scanOptionalData2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.v(getTag(), "Scan optional data 2 button clicked");

                fragmentFinishedCallback.optionalData2RequestBarcode();
            }
        });

        // Runs before this pass's text watchers are added, so filling the fields from jobDetails
        // is not echoed back by them.
        updateUI();

        projectEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                jobDetails.setProject(projectEditText.getText().toString());
            }
        });

        jobRefEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                jobDetails.setJobRef(jobRefEditText.getText().toString());
            }
        });

        locationRefEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                jobDetails.setLocationRef(locationRefEditText.getText().toString());
            }
        });

        optionalData1EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                jobDetails.setOptionalData1(optionalData1EditText.getText().toString());
            }
        });

        optionalData2EditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable)
            {
                jobDetails.setOptionalData2(optionalData2EditText.getText().toString());
            }
        });
    }

    /**
     * With updateTheField true, the barcode is also written into the field and the cursor is moved
     * to its end. Either way jobDetails ends up holding the barcode, and with false only
     * jobDetails changes.
     */
    public void setOptionalData1(String optionalData1Barcode, boolean updateTheField)
    {
        if(updateTheField)
        {
            optionalData1EditText.setText(String.valueOf(optionalData1Barcode));
            optionalData1EditText.setSelection(optionalData1EditText.getText().length());
        }

        jobDetails.setOptionalData1(optionalData1Barcode);
    }

    /**
     * Same pattern as setOptionalData1, for the second optional data field.
     */
    public void setOptionalData2(String optionalData2Barcode, boolean updateTheField)
    {
        if(updateTheField)
        {
            optionalData2EditText.setText(String.valueOf(optionalData2Barcode));
            optionalData2EditText.setSelection(optionalData2EditText.getText().length());
        }

        jobDetails.setOptionalData2(optionalData2Barcode);
    }

    /**
     * Same pattern as setOptionalData1, for the project reference.
     */
    public void setProjectRef(String _projectID, boolean updateTheField)
    {
        if(updateTheField)
        {
            projectEditText.setText(String.valueOf(_projectID));
            projectEditText.setSelection(projectEditText.getText().length());
        }

        jobDetails.setProject(_projectID);
    }

    /**
     * Needs the view fields looked up in onResume. setText on each field fires any watcher already
     * attached, which writes the shown value back into jobDetails.
     */
    private void updateUI()
    {
        projectEditText.setText(jobDetails.getProject());

        jobRefEditText.setText(jobDetails.getJobRef());
        locationRefEditText.setText(jobDetails.getLocationRef());
        optionalData1EditText.setText(jobDetails.getOptionalData1());
        optionalData2EditText.setText(jobDetails.getOptionalData2());
    }

    private void finish()
    {
        // Hands the fragment's own jobDetails object to the activity, the one the watchers keep
        // writing into.
        fragmentFinishedCallback.jobDetailsFragmentFinished(jobDetails);
    }

    /* Implemented by the containing Activity to receive the job details and barcode scan requests */
    public interface OnFragmentFinishedListener
    {
        /**
         * The three scan requests pass no data. The fragment only signals which field the activity
         * should scan for.
         */
        void projectBarcode();
        void optionalData1RequestBarcode();
        void optionalData2RequestBarcode();
        void jobDetailsFragmentFinished(JobDetails jobDetails);
    }
}
