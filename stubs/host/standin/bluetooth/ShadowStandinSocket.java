/*
 * Stand-in for android.bluetooth.BluetoothSocket under Robolectric: a socket opened to a
 * stand-in device gets its streams from an RfcommLink. Other sockets behave as Robolectric's
 * own ShadowBluetoothSocket. Host side only.
 */
package standin.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowStandinSocket extends ShadowBluetoothSocket {

    RfcommLink link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (link == null) {
            super.connect();
            return;
        }
        link.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link == null ? super.getInputStream() : link.input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link == null ? super.getOutputStream() : link.output;
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return link == null ? super.isConnected() : link.isOpen();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link == null) {
            super.close();
            return;
        }
        link.close();
    }
}
