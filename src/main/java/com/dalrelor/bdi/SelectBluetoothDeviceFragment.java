package com.dalrelor.bdi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.adapters.BluetoothDeviceAdapter;
import com.dalrelor.bdi.logic.BDIManager;
import com.dalrelor.bdi.logic.BluetoothManager;
import com.dalrelor.bdi.objects.BluetoothDeviceInformation;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains a dialog to manage Bluetooth connections.
 */
public class SelectBluetoothDeviceFragment extends Fragment {
    /**
     * Provides a mechanism to be notified when this fragment is finished.
     */
    public interface OnFragmentFinishedListener {
        /**
         * Receives null if no connection succeeded before finish() runs; otherwise the manager
         * built for the connected device.
         */
        void selectDeviceFragmentFinished(BDIManager bdiManager);
    }

    private static final String TAG = "SelectBluetoothDeviceFragment";

    /**
     * Set only by newInstance. Because the instance is retained, it survives activity re-creation
     * with it.
     */
    private BluetoothManager bluetoothConnectionManager;
    private BluetoothDeviceAdapter pairedDevices = null;
    /**
     * Stays null until onConnected creates it, and is handed to the listener by finish().
     */
    private BDIManager bdiManager;
    private OnFragmentFinishedListener fragmentFinishedCallback;
    /**
     * Non-null while a connection attempt is showing its dialog. The list click handler ignores
     * taps until it is cleared.
     */
    private ProgressDialog progressDialog;

    private String getLogTAG() {
        return TAG;
    }

    /**
     * Creates a new instance of the SelectBluetoothDeviceFragment.
     *
     * @param bluetoothConnectionManager The bluetoothConnectionManager describing how to communicate with the host.
     * @return A SelectBluetoothDeviceFragment configured to allow selection of devices to communicate with the host.
     */
    protected static SelectBluetoothDeviceFragment newInstance(BluetoothManager bluetoothConnectionManager) {
        // Rejecting null here lets every lifecycle method dereference the manager without checks.
        if (bluetoothConnectionManager == null) {
            throw new IllegalArgumentException("bluetoothConnectionManager must not  be null");
        }

        // Create the dialog
        SelectBluetoothDeviceFragment bluetoothSelect = new SelectBluetoothDeviceFragment();
        bluetoothSelect.bluetoothConnectionManager = bluetoothConnectionManager;

        return bluetoothSelect;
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
     * Called when the view of the fragment needs to be created.
     * The view is specified in the layout file fragment_select_bluetooth_device.xml.
     *
     * @param inflater           The inflater used to create the fragment.
     * @param container          The container for the view.
     * @param savedInstanceState A bundle of any previously saved instance information.
     * @return The view of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate using the AppCompat light theme
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        LayoutInflater themedInflater = LayoutInflater.from(themedContext);
        return themedInflater.inflate(R.layout.fragment_select_bluetooth_device, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Verify that the calling context has implemented the handler
        // interface, an exception will be thrown if it doesn't.
        try {
            // The host activity must implement OnFragmentFinishedListener. Attaching to any other
            // activity fails immediately rather than when finish() runs.
            fragmentFinishedCallback = (OnFragmentFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFragmentFinishedListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Use the AppCompat light theme for the adapter
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        // A new adapter is built on every resume. initialisePairedDevicesAdapter must run after
        // this so the ListView binds this adapter and not the one from the previous resume.
        pairedDevices = new BluetoothDeviceAdapter(themedContext, R.layout.adapter_bluetooth_device);

        // Add event handler for the pair button
        View pairButton = getView().findViewById(R.id.pair_button);
        pairButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pairDevice();
            }
        });

        // Add event handler for the refresh button
        View refreshButton = getView().findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshPairedDevices(true);
            }
        });

        // Disconnect any existing device
        if (bluetoothConnectionManager.checkBluetoothConnected())
            bluetoothConnectionManager.disconnect();

        initialisePairedDevicesAdapter();
        // Passing true registers the discovery receiver and starts discovery. onStop undoes both.
        refreshPairedDevices(true); // Refresh the content of the pairedDevices list
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Close any active dialogs
        if (progressDialog != null) {
            // Clearing the field also lets list taps start a new connection after the fragment
            // returns.
            progressDialog.dismiss();
            progressDialog = null;
        }

        // This matches the registration in getPairedDeviceVisibility, so no discovery broadcast
        // reaches a stopped fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothDeviceStatusDiscoveryChanged);
        bluetoothConnectionManager.unregisterBroadcastReceiverDeviceDiscovery();
        super.onStop();
    }

    /**
     * resultCode is ignored, so the list refreshes whether the user accepted or cancelled.
     * refreshPairedDevices re-checks Bluetooth state itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 102 is used both for enabling Bluetooth and for pairing a device
        if (requestCode == 102) {
            // Refresh paired devices
            refreshPairedDevices(true);
        }
    }

    /**
     * Attempts to connect to the specified Bluetooth device.
     *
     * @param deviceAddress The address of the device to connect to.
     */
    private void connectToDevice(String deviceAddress) {
        // Dismiss any existing dialogs
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Create dialog
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIcon(android.R.drawable.ic_dialog_info);
        progressDialog.setTitle(getResources().getString(R.string.dialog_please_wait));
        progressDialog.setMessage(getResources().getString(R.string.dialog_bluetooth_connecting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Callbacks may arrive off the main thread, so dialog and toast work is posted with
        // runOnUiThread.
        bluetoothConnectionManager.connect(deviceAddress, new BluetoothManager.ConnectionResultCallback() {
            @Override
            public void onConnected() {
                // Create the BDI manager instance for managing this bluetooth device
                Log.v(getLogTAG(), "Connected to device");
                // This must be assigned before finish() so the listener receives the connected
                // manager. finish() runs on the callback's thread, not inside the posted runnable.
                bdiManager = new BDIManager(bluetoothConnectionManager);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Close the dialog
                        if (getActivity().isFinishing()) return;
                        // Nulling the field re-enables taps on the device list.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Inform the user of connection success
                        Toast.makeText(getActivity(), getResources().getText(R.string.fragment_select_bluetooth_device_toast_bluetooth_connected), Toast.LENGTH_SHORT).show();
                    }
                });

                // Finish and inform this activity is complete.
                finish();
            }

            @Override
            public void onConnectionError() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(getLogTAG(), "Unable to connect to device");

                        // Close the dialog
                        if (getActivity().isFinishing()) return;
                        // After a failure the field is cleared, so the user can tap a device again
                        // once the alert is dismissed.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);

                        // Set up the builder for the connection failed dialog
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(themedContext);

                        // Configure the dialog
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.setTitle(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_connection_failed_title));
                        alertDialog.setMessage(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_connection_failed_message).toString());
                        alertDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                });
            }
        });
    }

    /**
     * Indicates that if a paired device is still visible, it should be shown in the list of paired devices.
     */
    private void getPairedDeviceVisibility() {
        // Register to receive notifications about the status of Bluetooth devices
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothDeviceStatusDiscoveryChanged, new IntentFilter(BluetoothManager.DEVICE_STATUS_DISCOVERY_CHANGED));

        // Start checking for device status
        bluetoothConnectionManager.discoverBluetoothDevices();
    }

    /**
     * Checks that Bluetooth is available and enabled
     *
     * @return True if Bluetooth is available and enabled, otherwise false.
     */
    private boolean checkBluetoothAvailableAndEnabled() {
        Boolean bluetoothReady = true;

        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light);
        // One builder serves both failure cases. It is shown only when a check fails, with the
        // title, message and button of the first check that failed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(themedContext);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Check that Bluetooth is available
        if (!bluetoothConnectionManager.checkBluetoothAvailable()) {
            Log.e(getLogTAG(), "Device does not support bluetooth.");

            // Configure the dialog
            alertDialog.setTitle(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_unavailable_title));
            alertDialog.setMessage(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_unavailable_message).toString());
            alertDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });


            bluetoothReady = false;
        }
        // Check that Bluetooth is enabled
        else if (!bluetoothConnectionManager.checkBluetoothEnabled()) {
            Log.w(getLogTAG(), "Device does not have bluetooth enabled.");
            // Configure the dialog
            alertDialog.setTitle(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_disabled_title));
            alertDialog.setMessage(getResources().getText(R.string.fragment_select_bluetooth_device_dialog_bluetooth_disabled_message).toString());
            // Only the disabled case offers to enable Bluetooth. The unavailable case just closes.
            alertDialog.setPositiveButton(getResources().getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Request Bluetooth enablement
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 102 routes the outcome to onActivityResult, which refreshes the
                    // list.
                    startActivityForResult(intent, 102);
                }
            });

            bluetoothReady = false;
        }

        if (!bluetoothReady) {
            alertDialog.show();
        }

        // When false, the caller stops before touching the list, so the list keeps its previous
        // contents.
        return bluetoothReady;
    }

    /**
     * Initialises the paired devices adapter to allow selection of machine to connect to.
     */
    private void initialisePairedDevicesAdapter() {
        LinearLayout emptyElement = getView().findViewById(android.R.id.empty);
        ListView listView = getView().findViewById(R.id.picker_accessory_devices);
        listView.setClickable(true);
        listView.setAdapter(pairedDevices);
        // The empty element is shown in place of the list whenever the adapter holds no devices.
        listView.setEmptyView(emptyElement);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDeviceInformation selectedAccessoryDevice = pairedDevices.getItem(position);

                // Connect to the selected model
                if (selectedAccessoryDevice != null && progressDialog == null) {
                    // Only one connection attempt runs at a time, because taps are ignored while
                    // progressDialog is set.
                    connectToDevice(selectedAccessoryDevice.DeviceAddress);
                }
            }
        });
    }

    /**
     * Refreshes the contents of the paired devices list.
     *
     * @param refreshFromBluetooth True if the paired devices should be refreshed from Bluetooth, false if only the existing devices should be used.
     */
    private void refreshPairedDevices(Boolean refreshFromBluetooth) {
        Log.v(getLogTAG(), "Loading paired devices");

        // Check if Bluetooth is enabled
        if (!checkBluetoothAvailableAndEnabled()) return;

        // Clear any existing values
        pairedDevices.clear();

        // Only a true refresh starts discovery. The discovery-finished receiver refreshes with
        // false, so each discovery causes exactly one extra refresh and no loop.
        if (refreshFromBluetooth) {
            // Refresh the device list from Bluetooth
            bluetoothConnectionManager.refreshPairedDevices();

            getPairedDeviceVisibility();
        }

        // Add all devices to the paired device list
        List<BluetoothDeviceInformation> sortedPairedDevices = new LinkedList<>(bluetoothConnectionManager.getPairedDevices());
        // Sorting happens on a new LinkedList, not on the manager's list. The order is by address,
        // ignoring case, so "00:1a:…" and "00:1A:…" compare equal and "00:1A:…" comes before
        // "00:1B:…".
        Collections.sort(sortedPairedDevices, new Comparator<BluetoothDeviceInformation>() {
            @Override
            public int compare(BluetoothDeviceInformation lhs, BluetoothDeviceInformation rhs) {
                return lhs.DeviceAddress.compareToIgnoreCase(rhs.DeviceAddress);
            }
        });
        for (BluetoothDeviceInformation deviceInformation : sortedPairedDevices) {
            pairedDevices.add(deviceInformation);
        }
        pairedDevices.notifyDataSetChanged();
    }

    /**
     * Opens Android Bluetooth settings to allow device pairing.
     */
    private void pairDevice() {
        Intent intent = bluetoothConnectionManager.getPairDeviceIntent();
        // This reuses request code 102, so returning from pairing also refreshes the list.
        startActivityForResult(intent, 102);
    }

    /**
     * Finishes the use of the Select Bluetooth Device Fragment.
     */
    private void finish() {
        // Notify the parent activity that the fragment has terminated.
        fragmentFinishedCallback.selectDeviceFragmentFinished(bdiManager);
    }

    /**
     * Refreshes the paired devices list when device discovery has finished.
     */
    private final BroadcastReceiver bluetoothDeviceStatusDiscoveryChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getLogTAG(), "Bluetooth device status discovery changed");

            // Passing false re-reads the paired devices without starting another discovery.
            refreshPairedDevices(false);
        }
    };
}
