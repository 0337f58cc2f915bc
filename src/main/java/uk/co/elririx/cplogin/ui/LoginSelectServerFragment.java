/*
 * Shows a dialog where the user types a server host and passes the chosen host back to the host
 * activity. The field is prefilled from fragment arguments or from the login delegate's default.
 * newInstance stores the host in the arguments bundle, onCreate reads it into m_initData, and
 * onCreateView copies it into the text field. okTapped dismisses the dialog and hands the entered
 * text to the listener, or the default host when the field is empty. cancelTapped only dismisses.
 */
package uk.co.elririx.cplogin.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.R;

/**
    Manages the user selecting a server
 */
public class LoginSelectServerFragment extends DialogFragment {
    private static final String TAG = "LoginSelectServer";

    /**
     * Asks LoginManager's singleton delegate on every call, so it returns whatever default the
     * delegate currently reports.
     */
    public static String GetDefaultServer() {
        return LoginManager.getInstance().getDelegate().getDefaultServer();
    }


    private static final String ARG_HOST = "com.dalrelor.bluebox.fragments.arg_host";
    EditText m_serverInput;
    private OnLoginSelectServerListener m_listener;
    /**
     * Starts out holding the default host, so the field is still prefilled when the fragment has
     * no arguments.
     */
    private InitialiseData m_initData = new InitialiseData();


    public LoginSelectServerFragment() {
    }

    public static LoginSelectServerFragment newInstance(String host) {
        try {
            LoginSelectServerFragment f = new LoginSelectServerFragment();

            Bundle args = new Bundle();
            args.putString(ARG_HOST, host);
            f.setArguments(args);

            return f;
           } catch (Exception e) {
            Log.e(TAG, "Error parsing url: " + host
                    + ": " + e.getMessage());
        }
        return newInstance();
    }

    private static LoginSelectServerFragment newInstance() {
        return LoginSelectServerFragment.newInstance(GetDefaultServer());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getString with a fallback gives the default host when no string is stored
            // under this key.
            String httpHost = getArguments().getString(ARG_HOST, GetDefaultServer());
            m_initData = new InitialiseData(httpHost);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.server);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_login_select_server, container, false);
        this.m_serverInput = view.findViewById(R.id.txt_dialog_login_server_server);
        Button bt_ok = view.findViewById(R.id.btn_dialog_login_server_ok);
        bt_ok.setOnClickListener((View v) -> this.okTapped());

        Button bt_cancel = view.findViewById(R.id.btn_dialog_login_server_cancel);
        bt_cancel.setOnClickListener((View v) -> this.cancelTapped());

        if (this.m_initData != null) {
            m_serverInput.setText(m_initData.host);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a host that lacks the listener interface fail when the fragment
        // attaches, not later when OK is tapped.
        if (context instanceof OnLoginSelectServerListener) {
            m_listener = (OnLoginSelectServerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnLoginSelectServerListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes a tap after detach return early in okTapped instead of
        // calling back into a released context.
        m_listener = null;
    }

    public interface OnLoginSelectServerListener {
        void onServerSelected(String server);
    }

    public void okTapped() {
        // With no listener the tap does nothing and the dialog stays open.
        if (this.m_listener == null) return;

        this.getDialog().dismiss();
        String host = GetDefaultServer();
        // With an empty field the host stays GetDefaultServer()'s value, while "example.org" is
        // passed on as typed, without trimming.
        if (m_serverInput.getText() != null && !m_serverInput.getText().toString().isEmpty()) {
            host = m_serverInput.getText().toString();
        }

        this.m_listener.onServerSelected(host);
    }

    public void cancelTapped() {
        this.getDialog().dismiss();
    }

    /**
     * Carries the host from onCreate to onCreateView; the no-argument constructor uses the default
     * host.
     */
    private static class InitialiseData {
        public String host;
        public InitialiseData() {
            host = LoginSelectServerFragment.GetDefaultServer();
        }
        public InitialiseData(String host) {
            this.host = host;
        }

    };
}
