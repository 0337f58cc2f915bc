/*
 * Robolectric shadow of android.bluetooth.BluetoothSocket that stands in for the RFCOMM link to the
 * paired BdiUnit of the socket's remote device (ShadowBdiDevice makes each socket for its device). Robolectric's own socket shadow gives piped streams, which break once the thread
 * that last used them has ended; the app reads every reply on a new thread, so connect() here opens
 * a BdiUnit link whose streams work from any thread. Installed for every run in src/test/resources/robolectric.properties.
 */
package stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowBdiSocket {
    @RealObject
    private BluetoothSocket socket;
    private BdiUnit.Link link;

    @Implementation
    protected void connect() throws IOException {
        BdiUnit unit = BdiUnit.paired.get(socket.getRemoteDevice().getAddress());
        if (unit == null)
            throw new IOException("read failed, socket might closed or timeout");
        link = unit.connect();
    }

    @Implementation
    protected boolean isConnected() {
        return link != null && link.isOpen();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return linked().in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return linked().out;
    }

    @Implementation
    protected void close() {
        if (link != null)
            link.close();
    }

    private BdiUnit.Link linked() throws IOException {
        if (link == null)
            throw new IOException("socket not connected");
        return link;
    }
}
