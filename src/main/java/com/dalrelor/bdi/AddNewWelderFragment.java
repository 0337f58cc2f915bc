/*
 * Collects a welder's username, password and a local password with its confirmation, then hands
 * them to the host activity through OnWelderAddUserSelectedListener. onAttach binds the host as
 * the listener, and onResume looks up the input views and wires the download button. The button
 * and setScannedWelderProfile both reach finish, which validates the form again before calling the
 * listener. setScannedWelderProfile relies on onResume having run, because the EditText fields
 * stay null until then.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.objects.ScannedWelderProfile;

public class AddNewWelderFragment extends Fragment {

    private static final String TAG = AddNewWelderFragment.class.getSimpleName();

    private String getLogTAG() {
        return TAG;
    }

    // region Members

    private OnWelderAddUserSelectedListener welderDownloadWelderProfileSelectedCallback;
    /**
     * These fields are assigned in onResume and are null before the first resume.
     */
    private EditText username;
    private EditText password;
    private EditText password_local;
    private EditText password_local_confirm;

    // endregion Members

    // region Constructors

    protected static AddNewWelderFragment newInstance() {
        AddNewWelderFragment fragmentInstance = new AddNewWelderFragment();
        return fragmentInstance;
    }

    // endregion Constructors

    // region Fragment Life Cycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps its listener and field references when the activity is
        // recreated, instead of building a new fragment.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout with the light AppCompat theme applied
        Context contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_AppCompat_Light);
        // Cloning the inflater applies the light theme only to views inflated for this fragment,
        // leaving the caller's inflater untouched.
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View fragmentView = localInflater.inflate(R.layout.fragment_add_new_user, container, false);

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Define event callbacks
        try {
            // Fails fast if the host does not implement the listener, rethrowing with a message
            // that names the host.
            welderDownloadWelderProfileSelectedCallback = (OnWelderAddUserSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWelderAddUserSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Grab references to the member views
        username = this.getView().findViewById(R.id.username);
        password = this.getView().findViewById(R.id.password);
        password_local = this.getView().findViewById(R.id.localpassword);
        password_local_confirm = this.getView().findViewById(R.id.localpasswordconfirm);

        View fabDownload = this.getView().findViewById(R.id.download_welder_profile);
        // On a manual tap, retry and fromScannedBarcode are both passed as false.
        fabDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Make sure the form is valid
                if (validateFragment()) {
                    // Form is the minimum required to proceed
                    finish(false, false);
                }
            }
        });
    }

    public void setScannedWelderProfile(ScannedWelderProfile scannedWelderProfile) {
        if (scannedWelderProfile == null) {
            throw new IllegalArgumentException("scannedWelderProfile must not be null");
        }

        // Update the input controls

        if (scannedWelderProfile.Username.length() > 0) {
            this.username.setText(scannedWelderProfile.Username);
        }

        if (scannedWelderProfile.Password.length() > 0) {
            this.password.setText(scannedWelderProfile.Password);
        }

        if (scannedWelderProfile.LocalPassword.length() > 0) {
            this.password_local.setText(scannedWelderProfile.LocalPassword);
            // The confirmation field gets the same value, so the match check in validateFragment
            // passes for scanned input.
            this.password_local_confirm.setText(scannedWelderProfile.LocalPassword);
        }

        // Check if we can finish right away.
        if (scannedWelderProfile.Username.length() > 0 && scannedWelderProfile.LocalPassword.length() > 0 && scannedWelderProfile.Password.length() > 0) {
            finish(false, true);
        }
    }

    // endregion Fragment Life Cycle

    // region Private Methods

    private boolean validateFragment() {

        // Every check runs even after one fails, so all problem fields are flagged in one pass.
        boolean isValid = true;

        // Reset the error indicator as they may no longer be the case

        username.setError(null);
        password.setError(null);
        password_local.setError(null);
        password_local_confirm.setError(null);

        // Check that username is valid
        if (username.getText().length() == 0) {
            username.setError(getResources().getString(R.string.error_field_required));
            isValid = false;
        }

        // Check that password is valid
        if (password.getText().length() == 0) {
            password.setError(getResources().getString(R.string.error_field_required));
            isValid = false;
        }

        // Check that local password is valid
        if (password_local.getText().length() == 0) {
            password_local.setError(getResources().getString(R.string.error_field_required));
            isValid = false;
        }

        // Check that local password confirm is valid
        if (password_local_confirm.getText().length() == 0) {
            password_local_confirm.setError(getResources().getString(R.string.error_field_required));
            isValid = false;
        }

        // Check that local passwords match
        if (!password_local.getText().toString().equals(password_local_confirm.getText().toString())) {
            password_local_confirm.setError(getResources().getString(R.string.error_passwords_do_not_match));
            isValid = false;
        }

        return isValid;
    }

    private void finish(boolean retry,boolean fromScannedBarcode) {
        // Validation repeats here because the scanned path calls finish without validating first.
        // The confirmation text is not sent on, since it has just been checked equal to the local
        // password.
        if (validateFragment()) {
            this.welderDownloadWelderProfileSelectedCallback.downloadWelderProfileSelected(
                    username.getText().toString(),
                    password.getText().toString(),
                    password_local.getText().toString(),
                    retry,fromScannedBarcode);
        }
    }

    // endregion Private Methods

    // region Nested Classes

    public interface OnWelderAddUserSelectedListener {
        /**
         * Receives the form values. retry is passed through unchanged, and fromScannedBarcode
         * tells a scanned submission from a manual one.
         */
        void downloadWelderProfileSelected(String username,String password,String localPassword,boolean retry,boolean fromScannedBarcode);
    }

    // endregion Nested Classes

}
