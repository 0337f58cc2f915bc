/*
 * Robolectric shadow of android.bluetooth.BluetoothDevice that makes each RFCOMM socket for the
 * device it is asked of, so that ShadowBdiSocket links it to that device's BdiUnit. Robolectric's
 * own device shadow hands every device one shared socket with no remote device; all else is its.
 * Installed for every run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowBdiDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(socket, "mDevice", device);
        return socket;
    }
}
