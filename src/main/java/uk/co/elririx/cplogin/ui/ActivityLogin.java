/*
 * Lists the stored welders, checks a chosen welder's password and then leads the user to one of
 * that welder's profiles, handing the result back to the LoginManager delegate. The delegate
 * supplies the layout, the add-user activity, menu handling, the about screen, back handling,
 * logging and the final loginComplete step. A background thread refreshes welders through
 * WelderManager and then reloads the list on the UI thread. listedWelders is shared by the list,
 * its click handler and the context menu, so a row position maps to its welder. After login,
 * selectProfileGroup, selectProfileSubGroup, selectProfile and loadWelderProfile run in that
 * order, and each of the first three skips its dialog when only one choice exists.
 */
package uk.co.elririx.cplogin.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cphelpers.StringHelper;
import uk.co.elririx.cphelpers.objects.UnlockCode;
import uk.co.elririx.cplogin.LoginManager;
import uk.co.elririx.cplogin.R;
import uk.co.elririx.cplogin.managers.WelderManager;

/**
 * Implements UnlockCode's access-code delegate so that UnlockCode can read the prefs name, support
 * number and debug flag from this activity when the password-reset option asks for a code.
 */
public class ActivityLogin extends AppCompatActivity implements UnlockCode.RequireAccessCodeDelegate {

    /**
     * Label shown in the group and subgroup pickers for a profile whose group or subgroup is null
     * or empty; selectProfileSubGroup and selectProfile turn it back into "" before matching.
     */
    private static final String BLANK = "[blank]";

    /**
     * Assigned only at the end of onCreate, after the first refreshWelders call has already run,
     * so the null checks in showRefreshProgress and dismissProgressAndResetStatus skip the views
     * on that first refresh and whenever a delegate layout lacks them.
     */
    ProgressBar progressBar = null;
    TextView statusMessage = null;
    // The welders in the order the list shows them, so a list position finds its welder
    List<WelderManager.Welder> listedWelders = new ArrayList<WelderManager.Welder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's setup layout, when present, must still contain a view with id user_list,
        // because it is registered for the context menu here and used as the ListView in
        // loadUserList.
        super.onCreate(savedInstanceState);

        // Ensuring we get the correct setup layout. If the setup is null, its the base app and
        // it should rely on the activity_login layout. If this is NOT null, use the setup object passed.
        int layoutId = R.layout.activity_login;
        setContentView(LoginManager.getInstance().getDelegate().getLoginActivitySetup() != null
                ? LoginManager.getInstance().getDelegate().getLoginActivitySetup().layoutId : layoutId);
        // Registering the list makes a long press open the menu built in onCreateContextMenu, and
        // the row position reaches onContextItemSelected through AdapterContextMenuInfo.
        registerForContextMenu(findViewById(R.id.user_list));

        setTitle(getResources().getText(R.string.login).toString());

        //start a background thread to sync the welders
        refreshWelders(true);

        // Delegate
        LoginManager.getInstance().getDelegate().loginActivityCreated(this);

        // On back button 'press' by the user.
        // It's up to the delegate whether to prevent the user from going back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is created enabled, so it replaces the default back behaviour and
                // the activity does not finish by itself; only the delegate's loginCancelled
                // decides what happens.
                LoginManager.getInstance().getDelegate().loginCancelled(ActivityLogin.this);
            }
        });

        progressBar = findViewById(R.id.progressbar);
        statusMessage = findViewById(R.id.statusMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up welders saved by the add-user activity started from
        // onAddWelder when the user returns here.
        loadUserList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids 0, 1 and 2 given here are the ones onContextItemSelected switches on, so
        // adding or reordering items needs both methods changed together.
        if (v.getId() == R.id.user_list) {
            menu.add(0, 0, 0, getResources().getText(R.string.delete).toString());
            menu.add(0, 1, 0, getResources().getText(R.string.changePassword).toString());
            menu.add(0, 2, 0, getResources().getText(R.string.passwordReset).toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the menu item out to the delegate to handle, custom across apps
        if(LoginManager.getInstance().getDelegate().handleLoginMenuItem(this, item))
            return true;

        // Reached only when the delegate declined the item; the refresh passes false so a missing
        // network connection is reported with a message box.
        if (item.getItemId() == R.id.action_refresh) {
            refreshWelders(false);
        } else if (item.getItemId() == R.id.action_about) {
            LoginManager.getInstance().getDelegate().showAboutScreen(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position in this info is the adapter row, which matches an index into listedWelders
        // because loadUserList builds both lists in the same loop.
        final AdapterView.AdapterContextMenuInfo _info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // Delete asks for confirmation first; the same callback is passed for both buttons and
            // its success flag tells them apart, so only the positive button deletes.
            case 0:
                MessageBoxHelper.MessageBoxCallback callback = new MessageBoxHelper.MessageBoxCallback() {
                    @Override
                    public void execute(boolean success) {
                        if (success) {
                            try {
                                final WelderManager.Welder welder = listedWelders.get(_info.position);
                                if (welder != null)
                                    WelderManager.getInstance().DeleteWelder(welder);
                            } catch (Exception ex) {
                                raiseError("Error deleting welder", ex);
                            } finally {
                                // The list is reloaded whether the delete succeeded or threw,
                                // keeping the rows and listedWelders in step with storage.
                                loadUserList();
                            }
                        }
                    }
                };

                MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                messageBoxHelper.showMessageBox(getResources().getString(R.string.deleteWelderConfirm),
                        callback,
                        callback);
                break;

            // changePassword only opens its dialog and returns, so this reload runs at once,
            // before the user has typed anything; the dialog's OK handler reloads again after
            // saving.
            case 1:
                try {
                    final WelderManager.Welder welder = listedWelders.get(_info.position);
                    if (welder != null) {
                        // Change Password Callback
                        this.changePassword(welder);
                    }
                } catch (Exception ex) {
                    raiseError("Error updating welder password", ex);
                } finally {
                    // Reload the list of users
                    loadUserList();
                }
                break;

            case 2:
                // The reset runs only after UnlockCode accepts an access code for the
                // password-reset zone; this activity is passed as the delegate that supplies the
                // prefs name and debug flag.
                UnlockCode.requireAccessCode(UnlockCode.ZONE_WELDER_PASSWORD_RESET, this, ActivityLogin.this, new UnlockCode.RequireAccessCodeCallback() {
                    @Override
                    public void execute(boolean accepted) {
                        if (accepted) {
                            try {
                                final WelderManager.Welder welder = listedWelders.get(_info.position);
                                if (welder != null) {
                                    // Reset user password to 4 digit random string
                                    welder.Password = Integer.toString(new SecureRandom().nextInt(8999) + 1000);

                                    // Save
                                    WelderManager.getInstance().SaveWelder(welder);


                                    MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                                    // The new password is shown once, after the confirmation text
                                    // and a blank line, so the user can pass it to the welder.
                                    messageBoxHelper.showMessageBox(String.format("%s\r\n\r\n%s", getResources().getText(R.string.passwordResetConfirmation).toString(), welder.Password),
                                            null,
                                            null);
                                }
                            } catch (Exception ex) {
                                raiseError("Error resetting welder password", ex);
                            } finally {
                                // Reload the list of users
                                loadUserList();
                            }
                        }
                    }
                });
                break;
        }
        return true;
    }

    /**
     * Called by the login plugin after the password check passes; the implementation must
     * eventually call the consumer with true to continue or false to stop, and userAuthenticated
     * moves that result onto the UI thread, so the consumer may be called from any thread.
     */
    public interface OnUserLogin {
        void onUserLoginPostAuthenticate(ActivityLogin activity, WelderManager.Welder welder, Consumer<Boolean> callback);
    }

    //region "Change Password"

    void changePassword(final WelderManager.Welder welder) {
        // Launch Change Password window
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
        // The change-password layout must provide the password, localpassword and
        // localpasswordconfirm fields that the OK handler reads.
        final View _passwordView = getLayoutInflater().inflate(R.layout.layout_login_password_change, null);
        builder.setView(_passwordView);
        builder.setTitle(getResources().getText(R.string.changePassword).toString());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setNegativeButton(getResources().getText(R.string.cancel).toString(), null);
        builder.setPositiveButton(getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Get controls from layout
                String oldPassword = ((EditText) _passwordView.findViewById(R.id.password)).getText().toString();
                String newPassword = ((EditText) _passwordView.findViewById(R.id.localpassword)).getText().toString();
                String confirmNewPassword = ((EditText) _passwordView.findViewById(R.id.localpasswordconfirm)).getText().toString();

                // Test
                if (!welder.Password.equalsIgnoreCase(oldPassword)) {
                    // The old password is compared ignoring case here, while isPasswordCorrect
                    // compares it exactly at login.
                    MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                    messageBoxHelper.showMessageBox(getResources().getString(R.string.invalidPassword));
                } else if (!newPassword.equals(confirmNewPassword)) {
                    // The new password and its confirmation must match exactly; the new password
                    // itself is not checked for being empty.
                    MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                    messageBoxHelper.showMessageBox(getResources().getString(R.string.passwordsDoNotMatch));
                } else {
                    // Everything is okay, update the password
                    welder.Password = newPassword;

                    try {
                        // The new password is already set on the welder object before the save,
                        // and the success message appears only if SaveWelder returns without
                        // throwing.
                        WelderManager.getInstance().SaveWelder(welder);

                        MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                        messageBoxHelper.showMessageBox(getResources().getString(R.string.passwordChanged));
                    } catch (Exception ex) {
                        raiseError("Error saving welder", ex);
                    } finally {
                        // Reload the list of users
                        loadUserList();
                    }
                }
            }
        });
        // Show the builder
        builder.create().show();
    }
    //endregion

    //region "Load the user list"

    void loadUserList() {
        // Populate list of welders

        boolean isDebugBuild = LoginManager.getInstance().getDelegate().isDebugBuild();
        // _users holds the adapter rows and _welders the matching welders; both are filled in the
        // same branch so row i always belongs to welder i, and welders with a null Name are left
        // out of both.
        List<Map<String, String>> _users = new ArrayList<Map<String, String>>();
        List<WelderManager.Welder> _welders = new ArrayList<WelderManager.Welder>();
        try {
            for (WelderManager.Welder welder : WelderManager.getInstance().getWelders()) {
                if (welder.Name != null) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("line1", welder.Name);

                    // With 3 profiles this gives "3 " followed by the availableProfiles text, and
                    // debug builds add the welder's server on a second line; Profiles must be
                    // non-null or the loop throws into the catch below.
                    String line2 = String.format("%d %s", welder.Profiles.length, getResources().getText(R.string.availableProfiles));
                    if (isDebugBuild)
                        line2 += "\n" + welder.Server;
                    item.put("line2", line2);
                    _users.add(item);
                    _welders.add(welder);
                }
            }
        } catch (Exception ex) {
            // If reading welders throws partway through, the rows collected so far are still
            // shown, because the assignment and adapter setup below run anyway.
            raiseError("Error loading user list", ex);
        }
        // listedWelders is replaced only after the loop, so the click and context handlers always
        // index the same list the adapter was given.
        listedWelders = _welders;
        final ListView _userList = findViewById(R.id.user_list);
        try {
            // The adapter maps the keys line1 and line2 to the views line_a and line_b in each row
            // layout.
            SimpleAdapter _adapter = new SimpleAdapter(this, _users, R.layout.layout_login_element, new String[]{"line1", "line2"}, new int[]{R.id.line_a, R.id.line_b});
            _userList.setAdapter(_adapter);

            // Setup On Click Listener
            _userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                    try {
                        // Load the selected welder
                        final WelderManager.Welder _selectedWelder = listedWelders.get(position);

                        if (_selectedWelder != null) {
                            // Need to validate the password
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);

                            final View _passwordView = getLayoutInflater().inflate(R.layout.layout_login_password, null);

                            // Debug builds fill in the welder's stored password so testers can log
                            // in with one tap.
                            if (LoginManager.getInstance().getDelegate().isDebugBuild())
                                ((EditText) _passwordView.findViewById(R.id.password_login)).setText(_selectedWelder.Password);

                            builder.setView(_passwordView);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setTitle(getResources().getText(R.string.login).toString());
                            builder.setPositiveButton(getResources().getText(R.string.login).toString(), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Pull the entered value from the password screen
                                    EditText passwordInput = _passwordView.findViewById(R.id.password_login);
                                    // isPasswordCorrect compares exactly, so case matters at
                                    // login.
                                    String password = passwordInput.getText().toString();

                                    // Validate the password
                                    if (isPasswordCorrect(_selectedWelder, password)) {
                                        // Log in, allow further processing

                                        userAuthenticated(_selectedWelder);
                                    } else {
                                        MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                                        messageBoxHelper.showMessageBox(getResources().getString(R.string.invalidPassword));
                                    }
                                }
                            });
                            // Cancel only closes the dialog; the user stays on the list.
                            builder.setNegativeButton(getResources().getText(R.string.cancel).toString(), null);

                            // Show the dialog
                            builder.create().show();
                        }
                    } catch (Exception ex) {
                        raiseError("Error logging in", ex);
                    }
                }
            });
        } catch (Exception ex) {
            raiseError("Error loading user list", ex);
        }
    }
    //endregion

    //region "UI Management"

    private void dismissProgressAndResetStatus() {
        // Puts the screen back into its idle state after a refresh, whichever way the refresh
        // ended.
        if(progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        if(statusMessage != null)
            statusMessage.setText(R.string.loginDescription);
    }

    //endregion

    //region "refreshWelders"

    class _refreshWelders extends Thread {
        /**
         * The network refresh runs off the UI thread, and every view change is posted back with
         * runOnUiThread, since views may be touched only on the main thread.
         */
        public void run() {
            try {
                // The activity is passed as the context the welder manager needs for its refresh.
                WelderManager.getInstance().RefreshWelders(ActivityLogin.this);
            } catch (Exception ex) {
                raiseError("Login._refreshWelders: Error refreshing welders", ex);
            } finally {

                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgressAndResetStatus();

                        // Sits in the finally block, so the completion toast and list reload also
                        // happen when the refresh threw and only logged an error.
                        Toast.makeText(ActivityLogin.this, getResources().getText(R.string.synchronisationComplete).toString(), Toast.LENGTH_SHORT).show();

                        // Reload the list of users
                        loadUserList();
                    }
                });
            }
        }
    }

    /**
     * A refresh starts only when the delegate reports a network and at least one welder is stored;
     * with no welders nothing happens and no progress is shown. onCreate passes true so the
     * no-network box appears only for the menu refresh.
     */
    public void refreshWelders(boolean suppressMessage) {
        try {
            if (LoginManager.getInstance().getDelegate().isNetworkAvailable()) {
                if (WelderManager.getInstance().getWelders().length > 0) {
                    // Update the status
                  showRefreshProgress();

                    new _refreshWelders().start();
                }
            } else {
                // No Internet connection.
                if (!suppressMessage) {
                    MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
                    messageBoxHelper.showMessageBox(getResources().getString(R.string.internetConnectionRequired));
                }
            }
        } catch (Exception ex) {
            raiseError("Login.refreshWelders: Error refreshing welders", ex);
            // Resets the progress display in case the exception came after showRefreshProgress had
            // already run.
            dismissProgressAndResetStatus();
        }
    }
    //endregion

    //region "onAddWelder"

    public void onAddWelder(View view) {

        // Launch addnewuser activity
        // Use app developer provided activity if/when specified
        Class<?> _addUserActivity = LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup() != null
                ? LoginManager.getInstance().getDelegate().getAddNewUserActivitySetup().layoutClass
                : ActivityAddUser.class;

        // The class is the delegate's add-user activity when one is set up, otherwise
        // ActivityAddUser; the new welder appears when onResume reloads the list.
        Intent intent = new Intent(this, _addUserActivity);
        startActivity(intent);
    }
    //endregion

    //region "User Logged In"

    private void showRefreshProgress() {
        // The bar is indeterminate because the refresh reports no progress, only when it finishes.
        if(progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
        if(statusMessage != null)
            statusMessage.setText(R.string.synchronisingUsers);
    }

    /**
     * Exact, case-sensitive match against the password held on the welder object.
     */
    private boolean isPasswordCorrect(WelderManager.Welder welder, String password) {
        // Validate the password
        return (welder.Password.equals(password));
    }

    /**
     * A null answer from the plugin counts as false, and a refused login just reloads the list so
     * the user can pick again.
     */
    private void userAuthenticated(final WelderManager.Welder welder) {

        // Let the login plugin decide whether to continue

        WelderManager.getInstance().getPluginRegister().getOnUserLoginPlugin()
                .onUserLoginPostAuthenticate(this, welder, allowContinue -> runOnUiThread(() -> {
                    // Only proceed to the user's profiles if the plugin returned true

                    if (allowContinue != null && allowContinue) {
                        // With a single profile, auto select it
                        if (welder.Profiles.length == 1) {
                            // One profile goes straight to the confirmation. With no profiles the
                            // group picker finds no groups, calls the subgroup picker with "",
                            // which finds no subgroups and calls selectProfile with "" and "",
                            // which matches nothing and returns without a dialog.
                            loadWelderProfile(welder, welder.Profiles[0]);
                        } else {
                            // Otherwise let the user pick group, subgroup and supervisor
                            selectProfileGroup(welder);
                        }
                    } else {
                        // Reload the list of users
                        loadUserList();
                    }
                }));
    }

    void loadWelderProfile(final WelderManager.Welder welder, final WelderManager.WelderProfile profile) {
        // The confirmation text is fixed English, not a string resource like the other messages.
        String msg = "Are you sure you want to select this installer profile?\r\n\r\n";

        ArrayList<String> details = new ArrayList<>();
        details.add(welder.Name);

        // Empty or null group, subgroup and supervisor are left out, while name and company are
        // always added; a welder "W" with group "G", no subgroup, supervisor "S" and company "C"
        // gives "W ▸ G ▸ S ▸ C".
        if (profile.Group != null && profile.Group.length() > 0)
            details.add(profile.Group);
        if (profile.SubGroup != null && profile.SubGroup.length() > 0)
            details.add(profile.SubGroup);
        if (profile.Supervisor != null && profile.Supervisor.length() > 0)
            details.add(profile.Supervisor);
        details.add(profile.Company);

        msg += StringHelper.concatStringsWSep(details, " \u25B8 ");

        MessageBoxHelper.MessageBoxCallback callback = new MessageBoxHelper.MessageBoxCallback() {
            @Override
            public void execute(boolean success) {
                if (success) {
                    // Welder and profile are stored before loginComplete so the delegate can read
                    // them, and finish runs last to close the login screen.
                    WelderManager.getInstance().setWelder(welder);
                    WelderManager.getInstance().setProfile(profile);

                    LoginManager.getInstance().getDelegate().loginComplete();
                    ActivityLogin.this.finish();
                }
            }
        };

        MessageBoxHelper messageBoxHelper = new MessageBoxHelper(ActivityLogin.this);
        // The same callback serves both buttons; declining sets nothing, and the user stays on the
        // list.
        messageBoxHelper.showMessageBox(msg, callback, callback);
    }

    // Select the supervisor profile within a group and subgroup
    void selectProfile(final WelderManager.Welder welder, String group, String subgroup) {
        // The ignore-case check also treats a real subgroup named "[blank]" as empty.
        if (subgroup.equalsIgnoreCase(ActivityLogin.BLANK))
            subgroup = "";

        final ArrayList<WelderManager.WelderProfile> _filteredProfiles = new ArrayList<WelderManager.WelderProfile>();
        ArrayList<String> supervisors = new ArrayList<String>();

        // 'Filter' to the profiles we need
        for (WelderManager.WelderProfile profile : welder.Profiles) {
            // Both matches ignore case, and a null Group or SubGroup counts as "", so BLANK
            // choices match profiles with null or empty values.
            if (group.equalsIgnoreCase(profile.Group != null ? profile.Group : "") && subgroup.equalsIgnoreCase(profile.SubGroup != null ? profile.SubGroup : "")) {
                _filteredProfiles.add(profile);
                // supervisors is filled in step with _filteredProfiles, so a position in the
                // supervisor dialog indexes the matching profile.
                supervisors.add(profile.Supervisor);
            }
        }

        // When nothing matches, the flow ends here with no dialog and the user stays on the list.
        if (_filteredProfiles.size() == 0) {
            return;
        } else if (_filteredProfiles.size() == 1) {
            // If we have one supervisor for this profile, then just auto-load and return here
            loadWelderProfile(welder, _filteredProfiles.get(0));
            return;
        }

        // The dialog cannot be dismissed by touching outside; setItems gets no listener because
        // the list's own click listener is set after show.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Select Supervisor")
                .setItems(supervisors.toArray(new String[supervisors.size()]), null)
                .setNegativeButton("Cancel", null)
                .create();

        // show must come first, because getListView needs the created dialog.
        alertDialog.show();
        alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Load the profile
                loadWelderProfile(welder, _filteredProfiles.get(position));
            }
        });
    }

    /** select profile sub group **/
    void selectProfileSubGroup(final WelderManager.Welder welder, String group) {
        // Select a sub group
        if (group.equalsIgnoreCase(ActivityLogin.BLANK))
            group = "";
        // Every profile in the chosen group adds its subgroup label, with BLANK for a null or
        // empty one, so duplicates are expected here.
        ArrayList<String> subgroups = new ArrayList<String>();
        for (WelderManager.WelderProfile profile : welder.Profiles) {
            // If it's the desired group, add its subgroup to the list
            if (group.equalsIgnoreCase(profile.Group != null ? profile.Group : "")) {
                subgroups.add((profile.SubGroup != null && profile.SubGroup.length() != 0) ? profile.SubGroup : ActivityLogin.BLANK);
            }
        }
        // The set drops duplicate labels, but its order is undefined, so the multi-choice branch
        // sorts before showing.
        HashSet<String> s = new HashSet<>(subgroups);
        final String[] _subGroups = s.toArray(new String[0]);

        // toArray never returns null; the array is empty only when no profile matched the group.
        if (_subGroups == null || _subGroups.length == 0) {
            selectProfile(welder, group, "");
        } else if (_subGroups.length == 1) {
            // Auto skip this prompt
            selectProfile(welder, group, _subGroups[0]);
        } else {
            Arrays.sort(_subGroups);
            // Show the selection box
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Select Subgroup")
                    .setItems(_subGroups, null)
                    .setNegativeButton("Cancel", null)
                    .create();
            alertDialog.show();
            // group is reassigned above, so this final copy lets the anonymous listener capture
            // it.
            final String _group =  group;
            alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The label is passed on as shown, so a BLANK choice reaches selectProfile,
                    // which turns it into "".
                    selectProfile(welder, _group, _subGroups[position]);
                }
            });
        }
    }

    /** Select profile group **/
    void selectProfileGroup(final WelderManager.Welder welder) {
        // Select a group
        ArrayList<String> groups = new ArrayList<String>();
        for (WelderManager.WelderProfile profile : welder.Profiles) {
            // Each profile adds its group label, with BLANK for a null or empty group; a welder
            // with no profiles leaves this list empty.
            groups.add((profile.Group != null && profile.Group.length() != 0) ? profile.Group : ActivityLogin.BLANK);
        }
        // The set drops duplicate groups; two profiles in group "A" and one in "B" give two
        // choices.
        HashSet<String> s = new HashSet<>(groups);
        final String[] _groups = s.toArray(new String[0]);

        // The array is empty only when the welder has no profiles, and "" then matches only
        // profiles without a group.
        if (_groups == null || _groups.length == 0) {
            selectProfileSubGroup(welder, "");
        } else if (_groups.length == 1) {
            // Auto skip this prompt
            selectProfileSubGroup(welder, _groups[0]);
        } else {
            // Sorted so the groups appear in a stable alphabetical order instead of the set's
            // order.
            Arrays.sort(_groups);
            // Show the selection box
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle("Select Group")
                    .setItems(_groups, null)
                    .setNegativeButton("Cancel", null)
                    .create();
            alertDialog.show();
            alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // This handler dismisses the group dialog itself before the subgroup step
                    // opens.
                    alertDialog.dismiss();
                    selectProfileSubGroup(welder, _groups[position]);
                }
            });
        }
    }

    //endregion

    //region "Dynamic Properties"

    @Override
    public String getPrefsName() {
        // Part of UnlockCode's access-code delegate; the prefs name comes from the LoginManager
        // delegate.
        return LoginManager.getInstance().getDelegate().getAppPrefsName();
    }

    @Override
    public String supportNumber() {
        // Returns null, so this activity gives UnlockCode no support number.
        return null;
    }

    @Override
    public boolean isDebugBuild() {
        // Reports the same debug flag the delegate gives the rest of this screen.
        return LoginManager.getInstance().getDelegate().isDebugBuild();
    }

    //endregion

    //region "Misc"

    void raiseError(String msg, Exception ex) {
        // Errors only go to the delegate's log, never to the user; the entry is the message, a
        // colon, and the exception's string form.
        LoginManager.getInstance().getDelegate().addLogEntry(String.format("%s: %s", msg, ex));
    }
    //endregion
}
