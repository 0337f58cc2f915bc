/*
 * Keeps one classic Bluetooth RFCOMM link to a remote device, lists bonded devices whose names fit
 * a pattern, and exchanges delimiter-terminated messages over the socket. Connecting,
 * sending-with-response and async reads each run on a new thread. Those threads share
 * connectionState, connectedSocket and connectedDevice with callers, and most methods that touch
 * them synchronize on this instance. setConnectionState is the only place the state changes:
 * moving to Disconnected closes and clears the socket, and every real change is posted to the
 * optional Handler. Discovery marks entries of pairedDevices as visible, so refreshPairedDevices
 * must fill that set before discovery reports a device.
 */
package com.dalrelor.bdi.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelor.bdi.helpers.ByteHelper;
import com.dalrelor.bdi.objects.BluetoothDeviceInformation;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class BluetoothManager {
    /**
     * Action of the local broadcast sent after each device found during discovery; receivers
     * re-read getPairedDevices to see updated visibility.
     */
    public static final String DEVICE_STATUS_DISCOVERY_CHANGED = "com.dalrelor.bdi.bluetoothconnectionmanager.DEVICE_DISCOVERY_FINISHED";

    private static final String TAG = "BluetoothManager";
    /**
     * Appended to every outgoing message; a response is complete only when a read ends on this
     * byte.
     */
    private static final byte MESSAGE_DELIMETER = (byte) 0x0A;
    /**
     * Static, so send-and-wait exchanges are serialized across all instances, not just this one.
     */
    private static final Object sendAndWaitForResponseAsyncLock = 0;
    /**
     * Used with String.matches, so the whole name must fit: six pairs of hex digits, each followed
     * by a colon, a dash or the end, e.g. "AA-BB-CC-DD-EE-FF".
     */
    private final String MAC_ADDRESS_REGEX = "([\\da-fA-F]{2}(?:\\:|-|$)){6}";
    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;
    private ConnectionState connectionState;
    private BluetoothDevice connectedDevice;
    private BluetoothSocket connectedSocket;
    /**
     * Guards unregisterBroadcastReceiverDeviceDiscovery so it only unregisters once per
     * registration.
     */
    private boolean isDiscoveryBroadcastReceiverRegistered;
    /*
     Last address used, so reconnect() can connect to it again
     */
    private String lastAddress;

    /**
     * Stays null until refreshPairedDevices runs; getPairedDevices and bluetoothDeviceDiscovered
     * both rely on it.
     */
    private Set<BluetoothDeviceInformation> pairedDevices = null;

    /**
     * handler may be null, in which case state changes are not posted anywhere. The disconnect
     * receiver registered here stays registered until unregisterBroadcastReceiverDisconnected is
     * called.
     */
    public BluetoothManager(Context context, Handler handler) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        this.context = context;
        this.handler = handler;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        connectionState = ConnectionState.Disconnected;

        // Only logged; the instance is still built, and later calls check availability themselves.
        if (!checkBluetoothAvailableAndEnabled())
            Log.e(getLogTAG(), "Bluetooth not available or not connected");

        if (checkBluetoothAvailable())
            registerBroadcastReceiverDisconnected();
    }

    private String getLogTAG() {
        return TAG;
    }

    public Intent getPairDeviceIntent() {
        return new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public void unregisterBroadcastReceiverDisconnected() {
        // Function wrapped in try/catch as it throws an exception if receiver was not registered
        try {
            context.unregisterReceiver(bluetoothDisconnectedReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Returns at once; the socket connect runs on a new thread, which calls onConnected or
     * onConnectionError. When Bluetooth is off or the address fails validation, the method returns
     * early and neither callback is called.
     */
    public synchronized void connect(String deviceAddress, final ConnectionResultCallback connectionResultCallback) {
        Log.v(getLogTAG(), String.format("Connecting to device %s", deviceAddress));
        lastAddress = deviceAddress;

        if (!checkBluetoothAvailableAndEnabled()) {
            Log.e(getLogTAG(), "Bluetooth not available or not enabled");
            return;
        }

        // Cancel discovery if running
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // Closes any previous socket through setConnectionState before a new one is created.
        disconnect();

        if (bluetoothAdapter == null) {
            Log.e(getLogTAG(), "Bluetooth adapter null");
            return;
        }

        // Android's check needs uppercase hex pairs separated by colons, so "aa:bb:..." is
        // rejected here.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Log.e(getLogTAG(), "Address invalid");
            return;
        }

        try {
            connectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            if (connectedDevice != null) {
                Log.v(getLogTAG(), "Device created OK");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the worker thread; setConnectionState is synchronized, so
                            // this waits for any caller holding the monitor.
                            setConnectionState(ConnectionState.Connecting);
                            // RFCOMM socket for a fixed service UUID; the device must advertise a
                            // matching record.
                            connectedSocket = connectedDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            if (connectedSocket != null) {
                                Log.v(getLogTAG(), "Socket created OK");
                                connectedSocket.connect();   // BLOCKING, returns on success or exception

                                Log.v(getLogTAG(), "Socket connected OK");

                                setConnectionState(ConnectionState.Connected);
                                connectionResultCallback.onConnected();
                                // Returning here skips the onConnectionError call below.
                                return;

                            } else {
                                Log.e(getLogTAG(), "Socket null");
                            }
                        } catch (IOException exception) {
                            Log.e(getLogTAG(), String.format("Connection Error: %s", exception.getMessage()));
                            setConnectionState(ConnectionState.Disconnected);
                        }
                        // Reached when the socket is null or connect() threw.
                        connectionResultCallback.onConnectionError();
                    }
                }).start();

            }
        } catch (Exception e) {
            Log.e(getLogTAG(), String.format("Connection Error: %s", e.getMessage()));
            setConnectionState(ConnectionState.Disconnected);
        } finally {
            if (connectedSocket != null)
                Log.v(getLogTAG(), "Connected to Bluebox OK");
        }

    }

    public synchronized void reconnect(final ConnectionResultCallback connectionResultCallback) {
        Log.v(getLogTAG(), "Reconnecting");
        // Reuses the address stored by the last connect call, which is stored even when that call
        // then failed its checks.
        connect(lastAddress, connectionResultCallback);
    }

    /**
     * Only a state change; if already Disconnected, setConnectionState returns early and nothing
     * is closed.
     */
    public synchronized void disconnect() {
        Log.v(getLogTAG(), "Disconnecting from device");

        setConnectionState(ConnectionState.Disconnected);
    }

    public Boolean checkBluetoothAvailableAndEnabled() {
        return checkBluetoothAvailable() && checkBluetoothEnabled();
    }

    public Boolean checkBluetoothAvailable() {
        return (bluetoothAdapter != null);
    }

    public Boolean checkBluetoothEnabled() {
        return checkBluetoothAvailable() && bluetoothAdapter.isEnabled();
    }

    /**
     * Looks only at whether a socket object exists. connectedSocket is assigned before connect()
     * returns, so this can be true while the state is still Connecting.
     */
    public Boolean checkBluetoothConnected() {
        if (!checkBluetoothAvailableAndEnabled())
            return false;

        return !(connectedSocket == null);
    }

    public void discoverBluetoothDevices() {
        if (!checkBluetoothAvailable())
            return;

        // Drop the receiver of a previous discovery
        if (isDiscoveryBroadcastReceiverRegistered)
            unregisterBroadcastReceiverDeviceDiscovery();

        // Only returns the current set; it does not reload bonded devices.
        getPairedDevices();

        // Receivers are registered before discovery starts, so early ACTION_FOUND broadcasts are
        // caught.
        registerBroadcastReceiverDeviceDiscovery();

        bluetoothAdapter.startDiscovery();
    }

    public void unregisterBroadcastReceiverDeviceDiscovery() {
        if (isDiscoveryBroadcastReceiverRegistered) {

            // Function wrapped in try/catch as it throws an exception if receiver was not registered
            try {
                context.unregisterReceiver(bluetoothDeviceDiscoveryReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            isDiscoveryBroadcastReceiverRegistered = false;
        }
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Replaces the set instead of clearing it, so a set returned earlier keeps its old contents.
     * With Bluetooth off, the result is an empty set rather than null.
     */
    public void refreshPairedDevices() {
        pairedDevices = new HashSet<>();

        if (!checkBluetoothAvailableAndEnabled()) {
            Log.e(getLogTAG(), "Bluetooth not available or not connected");
            return;
        }

        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        Log.v(getLogTAG(), "Loading paired devices");

        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            String name = device.getName() == null ? "" : device.getName();
            String upperCaseDeviceName = name.toUpperCase(Locale.UK);

            // Accept names starting with BDI, D0 or N0, empty names,
            // and names that are a bluetooth mac address.
            if (upperCaseDeviceName.startsWith("BDI") ||
                    upperCaseDeviceName.startsWith("D0") ||
                    upperCaseDeviceName.startsWith("N0") ||
                    upperCaseDeviceName.length() == 0 ||
                    upperCaseDeviceName.matches(MAC_ADDRESS_REGEX)) {

                // We found a bluetooth device that conforms to the naming conventions
                Log.v(getLogTAG(), String.format("Found paired device %s (%s)", device.getName(), device.getAddress()));

                // Unnamed devices are listed under their address.
                String deviceName = name.length() == 0 ? device.getAddress() : name;

                // Starts as not visible; bluetoothDeviceDiscovered flips it when discovery sees
                // the device.
                BluetoothDeviceInformation deviceInformation = new BluetoothDeviceInformation(deviceName, device.getAddress(), false);
                pairedDevices.add(deviceInformation);
            }
        }
    }

    public Set<BluetoothDeviceInformation> getPairedDevices() {
        return pairedDevices;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    // Always returns true; the response is delivered through the callback.
    public synchronized Boolean sendAndWaitForResponseAsync(final int timeout, final byte[] commandBytes, final ReceiveDataCallback callback) throws IOException {
        if (commandBytes == null) {
            throw new IllegalArgumentException("commandBytes must not be null");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(getLogTAG(), "=======================> ENTERING FUNCTION");
                Log.v(getLogTAG(), "Sending data and waiting for response (async)");

                synchronized (sendAndWaitForResponseAsyncLock) {
                    try {
                        sendData(commandBytes);

                        byte[] response = getData(timeout);
                        callback.onDataReceived(response);
                    } catch (IOException ioex) {
                        Log.e(getLogTAG(), "Unable to send or get data", ioex);

                        callback.onDataReceived(null);
                    }
                }
                Log.v(getLogTAG(), "<======================= EXITING FUNCTION");
            }
        }).start();

        return true;
    }

    /**
     * Adds its own null check, then sends through sendData.
     */
    private synchronized Boolean send(final byte[] bytes) throws IOException {
        Log.v(getLogTAG(), "Sending data");

        if (bytes == null) {
            throw new IllegalArgumentException("commandBytes must not be null");
        }

        return sendData(bytes);
    }

    private void registerBroadcastReceiverDisconnected() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(bluetoothDisconnectedReceiver, intentFilter);
    }

    /**
     * Reacts only to ACL disconnects of the device at lastAddress, moving the state to
     * Disconnected, which closes the socket.
     */
    private final BroadcastReceiver bluetoothDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null || device.getAddress() == null)
                return;

            if (!device.getAddress().equals(lastAddress))
                return;

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                setConnectionState(ConnectionState.Disconnected);
        }
    };

    /**
     * One receiver is registered twice, once per action; a single unregisterReceiver call removes
     * both registrations.
     */
    private void registerBroadcastReceiverDeviceDiscovery() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(bluetoothDeviceDiscoveryReceiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(bluetoothDeviceDiscoveryReceiver, intentFilter);
        isDiscoveryBroadcastReceiverRegistered = true;
    }

    private final BroadcastReceiver bluetoothDeviceDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                bluetoothDeviceDiscovered(device);
                notifyDiscoverBluetoothDeviceStatusChanged();
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v(getLogTAG(), "Device discovery finished");
                // Unregistering on finish lets the next discoverBluetoothDevices call register
                // afresh.
                unregisterBroadcastReceiverDeviceDiscovery();
            }
        }
    };

    /**
     * Matches addresses ignoring case and updates only the first match. A discovered device that
     * is not in the set is just logged.
     */
    private void bluetoothDeviceDiscovered(BluetoothDevice bluetoothDevice) {
        Log.v(getLogTAG(), String.format("Discovered device %s (%s)", bluetoothDevice.getName(), bluetoothDevice.getAddress()));

        for (BluetoothDeviceInformation pairedDevice : pairedDevices) {
            if (pairedDevice.DeviceAddress.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                Log.v(getLogTAG(), "Updating paired device to visible");
                pairedDevice.DeviceVisible = true;
                break;
            }
        }
    }

    private void notifyDiscoverBluetoothDeviceStatusChanged() {
        Log.v(getLogTAG(), "Notifying Bluetooth device status discovery changed");
        Intent intent = new Intent(DEVICE_STATUS_DISCOVERY_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Setting the current state again returns early, so no handler message is sent. On
     * Disconnected, the streams and the socket are each closed in their own try, so one failure
     * does not skip the rest. Example: Connected to Disconnected with a socket closes all three,
     * clears the socket and device, then posts what=1 with obj Disconnected.
     */
    private synchronized void setConnectionState(ConnectionState state) {
        Log.d(getLogTAG(), "Setting connection state to " + state);

        if (connectionState == state) {
            Log.d(getLogTAG(), "Already in state, ignoring. " + state);
            return;
        }

        connectionState = state;

        if (connectionState == ConnectionState.Disconnected) {
            if (connectedSocket == null) {
                Log.v(getLogTAG(), "No device connected");
                // Returning here also skips the handler message for this change.
                return;
            }

            try {
                connectedSocket.getInputStream().close();
            } catch (Exception ignored) {
            }
            try {
                connectedSocket.getOutputStream().close();
            } catch (Exception ignored) {
            }
            try {
                connectedSocket.close();
            } catch (Exception ignored) {
            }

            connectedSocket = null;
            connectedDevice = null;
        }

        if (handler != null) {
            handler.obtainMessage(1, state).sendToTarget();
        }
    }

    /**
     * Writes the data plus the delimiter in one write, e.g. {0x01, 0x02} goes out as {0x01, 0x02,
     * 0x0A}. Returns false when not connected. An IOException moves the state to Disconnected,
     * which closes the socket, and is then rethrown.
     */
    public synchronized Boolean sendData(byte[] data) throws IOException {
        Log.v(getLogTAG(), "Sending data to device: " + ByteHelper.toString(data));

        if (data == null) {
            Log.e(getLogTAG(), "data was null");
            throw new IllegalArgumentException("data should not be null");
        }

        if (!checkBluetoothConnected()) {
            Log.e(getLogTAG(), "Bluetooth not connected");
            return false;
        }

        try {
            OutputStream outputStream = connectedSocket.getOutputStream();

            if (outputStream == null) {
                Log.e(getLogTAG(), "Output stream null");
                return false;
            }

            outputStream.write(ByteHelper.concatenate(data, MESSAGE_DELIMETER));   // add delimiter and send the message
            Log.v(getLogTAG(), "Data sent");
        } catch (IOException ioException) {
            Log.e(getLogTAG(), "Data not sent");
            Log.e(getLogTAG(), ioException.getMessage());
            setConnectionState(ConnectionState.Disconnected);
            throw ioException;
        }

        return true;
    }

    // NOTE: THIS FUNCTION IS BLOCKING!
    // Returns null on timeout, on a read error or when not connected.
    private synchronized byte[] getData(int timeout) {
        Log.v(getLogTAG(), "Receiving data from device");

        if (!checkBluetoothConnected()) {
            Log.e(getLogTAG(), "Bluetooth not connected");
            return null;
        }

        BufferedInputStream inputStream;

        try {
            inputStream = new BufferedInputStream(connectedSocket.getInputStream());
        } catch (IOException ioException) {
            Log.e(getLogTAG(), "Unable to receive data");
            Log.e(getLogTAG(), ioException.getMessage());
            return null;
        }
        
        // Responses up to 1 MiB fit; a longer one raises IOException, which ends the loop with
        // null.
        byte[] buffer = new byte[1048576];
        int bufferLength = 0;
        Boolean timeoutOccurred = false;
        // timeout is in milliseconds, counted from here and not from the send; e.g. 500 gives up
        // about half a second after this line.
        long endTime = System.currentTimeMillis() + timeout;

        while (!Thread.currentThread().isInterrupted() && !timeoutOccurred) {
            try {
                int bytesAvailable = inputStream.available();
                if (bytesAvailable <= 0) {
                    // The deadline is only checked while no bytes are waiting, so data that keeps
                    // arriving without a delimiter keeps the loop going.
                    if (System.currentTimeMillis() > endTime)
                        throw new InterruptedException("Timeout whilst waiting for data");
                    
                    // Waits on this object's monitor, which lets go of it meanwhile, so a
                    // disconnect can close the socket while a response is awaited.
                    wait(10);
                    continue;
                } else {
                    int remaining = buffer.length - bufferLength;
                    if (remaining <= 0)
                        throw new IOException("Response exceeds buffer size");

                    int bytesRead = inputStream.read(buffer, bufferLength, Math.min(bytesAvailable, remaining));
                    // A read of zero or fewer bytes retries without checking the deadline.
                    if (bytesRead <= 0)
                        continue;
                    bufferLength += bytesRead;

                    // Only the last byte of the buffer is checked, so a delimiter in the middle of
                    // a chunk does not end the message.
                    if (buffer[bufferLength - 1] == MESSAGE_DELIMETER) {
                        byte[] packet = new byte[bufferLength];
                        System.arraycopy(buffer, 0, packet, 0, bufferLength);

                        Log.v(getLogTAG(), "Got data response: " + ByteHelper.toString(packet));
                        return packet;
                    }
                }
            } catch (IOException ioException) {
                Log.w(getLogTAG(), ioException.getMessage());
                // Both handlers end the loop so null is returned; unlike sendData, a read error
                // here leaves the connection state unchanged.
                timeoutOccurred = true;
            } catch (InterruptedException e) {
                Log.w(getLogTAG(), e.getMessage());
                timeoutOccurred = true;
            }
        }

        return null;
    }

    /**
     * Blocks in getData on a new thread and hands the result to the callback there, or null on
     * timeout or error.
     */
    private synchronized boolean getDataAsync(final int timeout, final ReceiveDataCallback receiveDataCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(getLogTAG(), "Waiting for data from device (async)");

                byte[] data = getData(timeout);
                receiveDataCallback.onDataReceived(data);
            }
        }).start();

        return true;
    }

    /**
     * Receives the response bytes, delimiter included, or null; called from a worker thread.
     */
    public interface ReceiveDataCallback {
        void onDataReceived(byte[] bytes);
    }

    /**
     * Called from the connect worker thread, never on the caller's thread.
     */
    public interface ConnectionResultCallback {
        void onConnected();
        void onConnectionError();
    }

    /**
     * Posted as the message object to the handler on each change.
     */
    public enum ConnectionState {Disconnected, Connecting, Connected}
}
