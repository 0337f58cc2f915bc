/*
 * Shows the welder list and runs a login flow for the welder the user taps. A tap opens a password
 * dialog. On a correct password the host activity may ask for consent, and a chain of pickers then
 * narrows the welder's profiles by group, then subgroup, then supervisor. A confirmation dialog
 * ends the flow and hands the welder and chosen profile to the host. The host activity must
 * implement all four listener interfaces, and the fragment must be built through newInstance.
 * Every picker and password dialog is recorded in loginDialogs so that a pause or the final
 * confirmation can close them together.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.adapters.LoginUserAdapater;
import com.dalrelor.bdi.helpers.ErrorDialogHelper;
import com.dalrelor.bdi.helpers.StringHelpers;
import com.dalrelor.bdi.logic.WelderManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";

    private String getLogTAG() {
        return  TAG;
    }

    private WelderManager welderManager;
    private List<WelderManager.Welder> welders;
    private LoginUserAdapater loginUserAdapter = null;
    /**
     * Holds the dialogs opened by the login flow: the password dialog and each group, subgroup or
     * supervisor picker that is actually shown. All are dismissed in onPause, and the
     * confirmation's Yes button dismisses and removes them newest first; the confirmation dialog
     * itself is never added.
     */
    private List<AlertDialog> loginDialogs;

    /**
     * Label that the group and subgroup pickers show for a profile whose value is null or empty.
     * The pickers compare against it ignoring case and turn it back into "" before matching
     * profiles.
     */
    private static final String BLANK = "[blank]";

    /**
     * The fields are assigned directly rather than through an arguments Bundle.
     * setRetainInstance(true) in onCreate keeps this instance across configuration changes, so
     * welderManager and welders stay set. The welders list is the caller's own list, not a copy.
     */
    protected static LoginFragment newInstance(WelderManager welderManager, List<WelderManager.Welder> welders) {
        LoginFragment fragment = new LoginFragment();
        fragment.welderManager = welderManager;
        fragment.welders = welders;

        return fragment;
    }

    // Container Activity must implement this interface
    public interface OnWelderSelectedListener {
        /**
         * welderSelected receives the welder and profile only after the user confirms.
         * showConsentDialog receives the runnable that continues profile selection, and this
         * fragment always passes null as the cancel runnable.
         */
        void welderSelected(WelderManager.Welder welder, WelderManager.WelderProfile welderProfile);
        void showConsentDialog(WelderManager.Welder welder, Runnable confirmRunnable, Runnable cancelRunnable);
    }

    // Container Activity must implement this interface
    public interface OnWelderRefreshSelectedListener {
        void refreshWeldersSelected();
    }

    // Container Activity must implement this interface
    public interface OnWelderAddUserSelectedListener {
        void addWelderSelected();
    }

    // Container Activity must implement this interface
    public interface OnWelderDeleteSelectedListener {
        /**
         * Receives the welder shown in the long-pressed row of the list.
         */
        void deleteWelderSelected (WelderManager.Welder welder);
    }

    private OnWelderSelectedListener welderSelectedCallback;
    private OnWelderRefreshSelectedListener welderRefreshSelectedCallback;
    private OnWelderAddUserSelectedListener welderAddUserSelectedCallback;
    private OnWelderDeleteSelectedListener welderDeleteUserSelectedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inform the system that this fragment has menu items
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a light AppCompat theme wrapper styles the layout regardless of the
        // host's theme; each dialog below builds the same kind of wrapper.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);

        View rootView = localInflater.inflate(R.layout.fragment_login, container, false);

        ListView lvWelder = rootView.findViewById(R.id.user_list);
        // A long press on a row opens the menu from onCreateContextMenu, and onContextItemSelected
        // then gets that row's position.
        registerForContextMenu(lvWelder);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interfaces. If not, it throws an exception
        try {
            // Each interface is checked on its own, so the exception names the one that is
            // missing; the original cast exception is not chained.
            welderSelectedCallback = (OnWelderSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnWelderSelectedListener");
        }

        try {
            welderRefreshSelectedCallback = (OnWelderRefreshSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnWelderRefreshSelectedListener");
        }

        try {
            welderAddUserSelectedCallback = (OnWelderAddUserSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnWelderAddUserSelectedListener");
        }

        try {
            welderDeleteUserSelectedCallback = (OnWelderDeleteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnWelderDeleteSelectedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created on the first resume only and reused afterwards, so dialogs recorded before a
        // pause stay in the list.
        if (loginDialogs == null) {
            loginDialogs = new ArrayList<>();
        }

        // The listeners are reattached on every resume and only forward to the host activity.
        getView().findViewById(R.id.add_user_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                welderAddUserSelectedCallback.addWelderSelected();
            }
        });

        getView().findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                welderRefreshSelectedCallback.refreshWeldersSelected();
            }
        });

        // Order matters: refreshWelders creates loginUserAdapter, and initialiseWeldersAdapter
        // attaches it. In the reverse order the first resume would attach null.
        refreshWelders();
        //Login users adapter
        initialiseWeldersAdapter();
    }


    @Override
    public void onPause() {
        // Closes every recorded login dialog before the fragment pauses; the entries themselves
        // stay in the list.
        if (loginDialogs != null) {
            for (AlertDialog loginDialog :
                    loginDialogs) {
                loginDialog.dismiss();
            }
        }

        super.onPause();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_user_login, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the menu is registered on a ListView, which supplies
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_delete_user:
                // The row position is used as an index into welders, the same list that
                // refreshWelders gave to the adapter.
                WelderManager.Welder welder = welders.get(info.position);
                welderDeleteUserSelectedCallback.deleteWelderSelected(welder);
                return true;
            default:
                return false;
        }
    }

    private void initialiseWeldersAdapter() {
        // android.R.id.empty is the layout the ListView shows in place of the rows when the
        // adapter has no items.
        LinearLayout linearLayout = getView().findViewById(android.R.id.empty);
        ListView lvLoginUsers = getView().findViewById(R.id.user_list);
        lvLoginUsers.setClickable(true);
        lvLoginUsers.setAdapter(loginUserAdapter);
        lvLoginUsers.setEmptyView(linearLayout);

        lvLoginUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The instanceof test also rejects null, so only a Welder row opens the password
                // dialog.
                Object item = loginUserAdapter.getItem(position);
                if (item instanceof WelderManager.Welder) {
                    final WelderManager.Welder welder = (WelderManager.Welder) item;

                    if (welder != null) {
                        Log.d(getLogTAG(), "Welder selected: " + welder.Name);

                        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
                        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);

                        // Inflated with a null parent because the dialog, not this fragment's
                        // layout, hosts the view.
                        final View passwordView = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.dialog_login_password, null);
                        builder.setView(passwordView);
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        builder.setTitle(getResources().getText(R.string.dialog_login_title).toString());
                        builder.setMessage(getResources().getText(R.string.dialog_login_message).toString());
                        builder.setPositiveButton(getResources().getText(R.string.action_login).toString(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText edPassword = passwordView.findViewById(R.id.password);

                                // The typed text must equal the stored Password exactly, including
                                // case. The button press closes the password dialog in both cases,
                                // and a mismatch also shows an error dialog.
                                if (welder.Password.equals(edPassword.getText().toString())) {

                                    // Runs once consent is settled. A welder with exactly one
                                    // profile goes straight to confirmation; any other count goes
                                    // through the pickers. With zero profiles the chain reaches
                                    // SelectProfile with an empty group and subgroup, finds no
                                    // match and stops silently.
                                    Runnable consentRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (welder.Profiles.length == 1) {
                                                LoadWelderProfile(welder, welder.Profiles[0]);
                                            } else {
                                                selectProfileGroup(welder);
                                            }
                                        }
                                    };

                                    // Call to main activity to check consent.
                                    if (welderManager.requiresConsent(welder)) {
                                        // The host decides whether and when to run
                                        // consentRunnable; if it never runs it, the flow ends
                                        // here.
                                        welderSelectedCallback.showConsentDialog(welder, consentRunnable, null);
                                    } else {
                                        consentRunnable.run();
                                    }

                                } else {
                                    ErrorDialogHelper.getErrorDialog(getActivity(), getResources().getText(R.string.dialog_invalid_welder_password_message)).show();
                                }
                            }
                        });
                        builder.setNegativeButton(getResources().getText(R.string.action_cancel).toString(), null);

                        AlertDialog dialog = builder.create();
                        // Recorded so that onPause or the final Yes can dismiss it.
                        loginDialogs.add(dialog);
                        dialog.show();
                    }
                }
            }
        });
    }

    /**
     * Builds a new adapter over the shared welders list on each call. The ListView only gets the
     * new adapter when initialiseWeldersAdapter runs afterwards.
     */
    private void refreshWelders() {
        Log.v(getLogTAG(), "Refreshing welders' list");

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        loginUserAdapter = new LoginUserAdapater(contextThemeWrapper, R.id.user_list, welders);
        //Refresh
        loginUserAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a path from the welder name, then the group, subgroup and supervisor when they are
     * non-empty, then the company, joined with " ▸ ". For name N, empty group, subgroup S,
     * supervisor V and company C the path is "N ▸ S ▸ V ▸ C". The path is shown for confirmation
     * before the profile is reported to the host.
     */
    private void LoadWelderProfile(final WelderManager.Welder welder, final WelderManager.WelderProfile welderProfile) {
        ArrayList<String> values = new ArrayList<>();

        values.add(welder.Name);

        if ((welderProfile.Group != null) && (welderProfile.Group.length() > 0)) {
            values.add(welderProfile.Group);
        }

        if ((welderProfile.SubGroup != null) && (welderProfile.SubGroup.length() > 0)) {
            values.add(welderProfile.SubGroup);
        }

        if ((welderProfile.Supervisor != null) && (welderProfile.Supervisor.length() > 0)) {
            values.add(welderProfile.Supervisor);
        }

        values.add(welderProfile.Company);

        // The resource string is a format pattern, and the path is its only argument.
        final String message = String.format(getResources().getText(R.string.dialog_welder_select_profile_confirm_message).toString(), StringHelpers.concatStringsWSep(values, " ▸ "));

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        // Not cancelable, so back presses and taps outside do not close it; only a button does.
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setCancelable(false)
            .setTitle(getResources().getText(R.string.dialog_welder_select_supervisor_title).toString())
            .setMessage(message)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses and removes recorded dialogs from the newest to the oldest until
                    // the list is empty. This closes the password and picker dialogs before the
                    // host receives the chosen profile.
                    while (loginDialogs.size() > 0) {
                        AlertDialog openDialog = loginDialogs.get(loginDialogs.size() - 1);
                        openDialog.dismiss();
                        loginDialogs.remove(openDialog);
                    }
                    welderSelectedCallback.welderSelected(welder, welderProfile);
                }
            })
            .setNegativeButton(R.string.no, null);
        // AlertDialog.Builder holds one negative button, so this call replaces the No button set
        // above and the dialog shows Cancel instead. Either way the button only closes the dialog.
        builder.setNegativeButton(getResources().getText(R.string.action_cancel).toString(), null);
        builder.create().show();
    }

    /**
     * Last step of the picker chain. It keeps the profiles whose group and subgroup equal the
     * given ones, ignoring case and treating null as empty. No match does nothing, one match goes
     * straight to confirmation, and several matches show a supervisor list.
     */
    private void SelectProfile(final WelderManager.Welder welder, String group, String subGroup) {

        // Turns the picker's [blank] label back into the empty string that null or empty SubGroup
        // values are compared with.
        if (subGroup.equalsIgnoreCase(BLANK)) subGroup = "";

        final ArrayList<WelderManager.WelderProfile> filteredProfiles = new ArrayList<>();
        // Filled in step with filteredProfiles, so a position in the supervisor list indexes the
        // same profile.
        final ArrayList<String> supervisors = new ArrayList<>();

        for (WelderManager.WelderProfile profile : welder.Profiles) {
            if ((group.equalsIgnoreCase(profile.Group != null ? profile.Group : "")) && (subGroup.equalsIgnoreCase(profile.SubGroup != null ? profile.SubGroup : ""))) {
                filteredProfiles.add(profile);
                supervisors.add(profile.Supervisor);
            }
        }

        if (filteredProfiles.size() != 0) {

            if (filteredProfiles.size() == 1) {
                WelderManager.WelderProfile theProfile = filteredProfiles.get(0);
                LoadWelderProfile(welder, theProfile);
            } else {
                Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setTitle(getResources().getText(R.string.dialog_welder_select_supervisor_title).toString())
                        .setItems(supervisors.toArray(new String[supervisors.size()]), null)
                        .setNegativeButton(getResources().getText(R.string.action_cancel).toString(), null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                // setItems got no listener, so the item listener is attached to the dialog's
                // ListView after show. This listener does not dismiss the dialog, so it stays open
                // and recorded until the final Yes or a pause.
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        LoadWelderProfile(welder, filteredProfiles.get(position));
                    }
                });
                loginDialogs.add(dialog);
            }
        }
    }

    private void selectProfileSubGroup(final WelderManager.Welder welder, String group) {

        // Turns the [blank] label back into the empty group before matching.
        if (group.equalsIgnoreCase(BLANK)) group = "";

        // A final copy is needed for the click listener because group is reassigned above.
        final String selectedGroup = group;

        ArrayList<String> subGroups = new ArrayList<>();

        for (WelderManager.WelderProfile profile: welder.Profiles) {
            if (group.equalsIgnoreCase(profile.Group != null ? profile.Group : "")) {
                String subGroup = BLANK;
                if ((profile.SubGroup != null) && (profile.SubGroup.length() != 0)) subGroup = profile.SubGroup;
                subGroups.add(subGroup);
            }
        }

        // The HashSet drops exact duplicates but loses order, hence the sort below. Subgroups "A",
        // null and "A" give two entries, A and [blank], so a picker is shown. "a" and "A" stay
        // separate even though matching ignores case.
        final String[] uniqueSubGroups = new HashSet<>(subGroups).toArray(new String[0]);

        // The array is empty only when no profile has this group, and SelectProfile is then called
        // with an empty subgroup.
        if ((uniqueSubGroups == null) || (uniqueSubGroups.length == 0)) {
            SelectProfile(welder, group, "");
        } else {
            if (uniqueSubGroups.length == 1) {
                // A single subgroup is taken without asking the user.
                SelectProfile(welder, group, uniqueSubGroups[0]);
            } else {

                Arrays.sort(uniqueSubGroups);

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getResources().getText(R.string.dialog_welder_select_group_message).toString())
                        .setItems(uniqueSubGroups, null)
                        .setNegativeButton(getResources().getText(R.string.action_cancel).toString(), null)
                        .create();

                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the sorted array the dialog shows; SelectProfile
                        // maps a chosen [blank] back to empty.
                        SelectProfile(welder, selectedGroup, uniqueSubGroups[position]);
                    }
                });
                loginDialogs.add(dialog);
            }
        }
    }

    /**
     * First picker of the chain. It collects each profile's group, using [blank] for null or
     * empty, removes duplicates, and either passes the only group on or lets the user pick one.
     * Groups "G1", null and "G1" give G1 and [blank], which are sorted and offered in a dialog.
     */
    private void selectProfileGroup(final WelderManager.Welder welder) {
        ArrayList<String> groups = new ArrayList<>();

        for (WelderManager.WelderProfile profile : welder.Profiles) {
            String group = BLANK;
            if ((profile.Group != null) && (profile.Group.length() != 0)) group = profile.Group;
            groups.add(group);
        }

        final String[] uniqueGroups = new HashSet<String>(groups).toArray(new String[]{});
        // The array is empty only when the welder has no profiles.
        if ((uniqueGroups == null) || (uniqueGroups.length == 0)) {
            selectProfileSubGroup(welder, "");
        } else {

            if (uniqueGroups.length == 1) {
                selectProfileSubGroup(welder, uniqueGroups[0]);
            } else {
                Arrays.sort(uniqueGroups);

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(getResources().getText(R.string.dialog_welder_select_group_message).toString())
                        .setItems(uniqueGroups, null)
                        .setNegativeButton(getResources().getText(R.string.action_cancel).toString(), null)
                        .create();

                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // selectProfileSubGroup maps a chosen [blank] back to the empty group.
                        selectProfileSubGroup(welder, uniqueGroups[position]);
                    }
                });
                loginDialogs.add(dialog);
            }
        }
    }
}
