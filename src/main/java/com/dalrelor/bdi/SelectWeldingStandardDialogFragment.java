package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dalrelor.bdi.adapters.WeldingStandardAdapater;
import com.dalrelor.bdi.interfaces.WeldingStandard;
import com.dalrelor.bdi.weldingstandards.Custom;

import java.util.List;

/**
 * Contains a dialog to select from a list of welding standards.
 */
public class SelectWeldingStandardDialogFragment extends DialogFragment {
    private static final String TAG = "SelectWeldingStandardDialogFragment";

    private WeldingStandardAdapater weldingStandardAdapter = null;
    /**
     * Comes from the host activity in onAttach, which fails if it does not implement the
     * interface.
     */
    private WeldingStandardSelectedListener fragmentFinishedCallback; // Notifies any subscribed events of the selected item
    private ManageWeldingStandardsListener manageWeldingStandardsCallback; // Notifies any subscribed events of changes to welding standards
    private WeldingStandard selectedWeldingStandard = null;
    /**
     * newInstance stores the caller's list reference. The adapter is built over it in
     * refreshWeldingStandards.
     */
    private List<WeldingStandard> weldingStandards;

    private String getLogTAG() {
        return TAG;
    }

    /**
     * Creates a new instance of the SelectWeldingStandardFragment.
     *
     * @param weldingStandards The list of welding standards displayed in the dialog.
     * @return A SelectWeldingStandardFragment configured to allow selection of standards from the host.
     */
    protected static SelectWeldingStandardDialogFragment newInstance(List<WeldingStandard> weldingStandards) {
        // Rejecting null here means refreshWeldingStandards always has a list to build the adapter
        // from.
        if (weldingStandards == null) {
            throw new IllegalArgumentException("machines must not be null");
        }

        // Create the dialog
        SelectWeldingStandardDialogFragment standardSelectDialog = new SelectWeldingStandardDialogFragment();
        standardSelectDialog.weldingStandards = weldingStandards;

        return standardSelectDialog;
    }

    /**
     * Indicate that this fragment wishes to be kept if the Activity is re-created
     *
     * @param savedInstanceState A bundle of any previously saved instance information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure the fragment is retained if the activity is changed
        setRetainInstance(true);
    }

    /**
     * Called when the dialog needs to be created.
     *
     * @param savedInstanceState A bundle of any previously saved instance information.
     * @return The dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter is rebuilt before the builder takes it, so each created dialog shows the
        // list's current contents.
        refreshWeldingStandards();

        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder.setTitle(R.string.fragment_select_welding_standard_title)
                .setAdapter(weldingStandardAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Get the welding standard selected
                        WeldingStandard standard = weldingStandardAdapter.getItem(which);

                        Log.v(getLogTAG(), "Welding standard selected " + standard);
                        // The tapped item replaces any value set through setWeldingStandard before
                        // the listener is told.
                        selectedWeldingStandard = standard;

                        // Finish the selection process
                        finish();
                    }
                })
                .setPositiveButton(R.string.action_add, null)
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the parent activity implements the handler
        // interface, an exception will be thrown if it doesn't.
        try {
            manageWeldingStandardsCallback = (ManageWeldingStandardsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ManageWeldingStandardsListener");
        }

        // Verify that the calling context has implemented the handler
        // interface, an exception will be thrown if it doesn't.
        try {
            fragmentFinishedCallback = (WeldingStandardSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement WeldingStandardSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // The Add button is given its listener here rather than in the builder. The button exists
        // only once super.onStart has shown the dialog, and a listener set this way keeps the
        // dialog open when Add is pressed.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                manageWeldingStandardsCallback.addWeldingStandardsSelected();
            }
        });

        registerForContextMenu(dialog.getListView());

        // Long-presses on the dialog's list are handled by this fragment's onCreateContextMenu.
        dialog.getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Determine the selected welding standard
        WeldingStandard selectedWeldingStandard = getSelectedWeldingStandard(menuInfo);

        // Check if a context menu for deletion of the selected standard should be shown
        if (selectedWeldingStandard instanceof Custom) {
            // Only Custom standards get a menu, so built-in standards cannot be offered for
            // deletion.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.context_menu_delete_item, menu);

            // Each item gets its own click listener that calls onContextItemSelected directly, so
            // a selection in the dialog's menu reaches this fragment.
            registerContextMenu(menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Get the selected welding standard
                WeldingStandard selectedWeldingStandard = getSelectedWeldingStandard(item.getMenuInfo());

                // Check that the standard is a custom standard.
                if (selectedWeldingStandard instanceof Custom) {
                    // This repeats the Custom check from onCreateContextMenu, so only custom
                    // standards are passed to the delete callback.
                    manageWeldingStandardsCallback.deleteWeldingStandardsSelected((Custom) selectedWeldingStandard);
                }
                // Delete is reported as handled even when nothing was passed on.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void registerContextMenu(ContextMenu menu) {
        MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onContextItemSelected(item);
                // The click always counts as consumed, whatever onContextItemSelected returned.
                return true;
            }
        };

        int numberOfItems = menu.size();
        for (int index = 0; index < numberOfItems; index++) {
            MenuItem menuItem = menu.getItem(index);
            menuItem.setOnMenuItemClickListener(menuItemClickListener);
        }
    }

    private void refreshWeldingStandards() {
        Log.v(getLogTAG(), "Refreshing welding standards");

        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        weldingStandardAdapter = new WeldingStandardAdapater(themedContext, weldingStandards);
        weldingStandardAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the selected welding standard from the context menu info object.
     *
     * @param menuInfo The context menu info object returned by the context menu event.
     * @return The welding standard selected by the context menu.
     */
    private WeldingStandard getSelectedWeldingStandard(ContextMenu.ContextMenuInfo menuInfo) {
        // menuInfo must come from a long-press on the list. Any other ContextMenuInfo type throws
        // ClassCastException.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AlertDialog dialog = (AlertDialog) getDialog();
        ListView listView = dialog.getListView();
        // info.position indexes the dialog's list view, which is backed by the adapter built in
        // refreshWeldingStandards.
        return (WeldingStandard) listView.getItemAtPosition(info.position);
    }

    /**
     * Sets a welding standard as selected.
     *
     * @param weldingStandard The welding standard to select.
     */
    public void setWeldingStandard(WeldingStandard weldingStandard) {
        Log.v(getLogTAG(), "Setting welding standard to " + weldingStandard);
        // This only stores the value. The listener is not notified here.
        selectedWeldingStandard = weldingStandard;
    }

    /**
     * Finishes the use of the Select Welding Standard Fragment.
     */
    private void finish() {
        // Notify the parent activity that the fragment has terminated.
        fragmentFinishedCallback.weldingStandardSelected(selectedWeldingStandard);
    }

    /**
     * Provides a mechanism to be notified when this fragment is finished.
     */
    public interface WeldingStandardSelectedListener {
        void weldingStandardSelected(WeldingStandard weldingStandard);
    }

    /**
     * Provides mechanism to provide for management of welding standards.
     */
    public interface ManageWeldingStandardsListener {
        void addWeldingStandardsSelected();

        /**
         * Only Custom standards are passed, as both the menu creation and the selection check
         * enforce.
         */
        void deleteWeldingStandardsSelected(Custom weldingStandard);
    }
}
