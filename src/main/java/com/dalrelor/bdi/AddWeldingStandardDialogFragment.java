package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog asking for a welding standard name and revision. The host activity receives them only
 * when the name is filled in.
 */
public class AddWeldingStandardDialogFragment extends DialogFragment {

    public interface AddWeldingStandardFinishedListener {
        public void addNewWeldingStandardFinished(String weldingStandardName,String weldingStandardRevision);
    }

    // region Members

    private AddWeldingStandardFinishedListener addWeldingStandardFinishedCallback;

    private EditText weldingStandardNameEditText;
    private EditText weldingStandardRevisionEditText;

    // endregion Members

    // region Static Methods

    protected static AddWeldingStandardDialogFragment newInstance() {
        AddWeldingStandardDialogFragment dialogFragmentInstance = new AddWeldingStandardDialogFragment();
        return dialogFragmentInstance;
    }

    // endregion Static Methods

    // region DialogFragment Life Cycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance survives configuration changes, and the dialog and its EditText
        // references are rebuilt in onCreateDialog.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(),R.style.Theme_AppCompat_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);


        // The positive button gets a null listener here. Its real listener is set in onStart, so a
        // click does not dismiss the dialog before validation.
        builder
            .setTitle(R.string.dialog_add_welding_standard_title)
            .setPositiveButton(R.string.action_add,null)
            .setNegativeButton(android.R.string.cancel,null);

        // Add the content
        LayoutInflater dialogInflater = LayoutInflater.from(contextThemeWrapper);
        // The root is null because the dialog, not this inflater, supplies the parent.
        View layout = dialogInflater.inflate(R.layout.dialog_add_welding_standard,null);
        builder.setView(layout);

        // Grab references to the edit texts

        this.weldingStandardNameEditText = layout.findViewById(R.id.edittext_welding_standard_name);
        this.weldingStandardRevisionEditText = layout.findViewById(R.id.edittext_welding_standard_revision);

        // Create the dialog
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // NOTE: Intercept the positive button click so the form can be
        // validated before the dialog is dismissed

        AlertDialog dialog = (AlertDialog) getDialog();
        // super.onStart must run first: it shows the dialog, and getButton returns the button only
        // after that.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Define event callbacks
        try {
            addWeldingStandardFinishedCallback = (AddWeldingStandardFinishedListener)activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AddWeldingStandardFinishedListener");
        }
    }

    // endregion DialogFragment Life Cycle

    // region Private Methods

    private void finish() {
        // On invalid input the dialog stays open with the errors shown.
        if (validateFragment()) {
            this.addWeldingStandardFinishedCallback.addNewWeldingStandardFinished(
                    weldingStandardNameEditText.getText().toString(),
                    weldingStandardRevisionEditText.getText().toString());

            // Finish up by dismissing self
            dismiss();
        }
    }

    /**
     * Validate the form and indicate to the user which fields need information entered.
     *
     * @return True if the form was completed; otherwise, false.
     */
    private boolean validateFragment() {

        // Only the name is required. An empty revision is passed on as an empty string.
        boolean isValid = true;

        // Reset the error indicator as they may no longer be the case

        weldingStandardNameEditText.setError(null);
        weldingStandardRevisionEditText.setError(null);

        // Check that name is entered
        if (weldingStandardNameEditText.getText().length() == 0) {
            weldingStandardNameEditText.setError(getResources().getString(R.string.error_field_required));
            isValid = false;
        }

        return isValid;
    }

    // endregion Private Methods
}
