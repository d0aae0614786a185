/*
 * Stand-in for android.bluetooth.BluetoothDevice.createInsecureRfcommSocket(int), the hidden
 * method the app's ConnectThread reaches by reflection and Robolectric does not shadow: it hands
 * back a socket whose streams a stand-in device drives (StandinBluetooth). Everything else is
 * Robolectric's ShadowBluetoothDevice. Host side only.
 */
package standin.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandinDevice extends ShadowBluetoothDevice {

    @RealObject
    BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
        return StandinBluetooth.openSocket(device, channel);
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
        return StandinBluetooth.openSocket(device, channel);
    }

    @Resetter
    public static void reset() {
        StandinBluetooth.reset();
        ShadowBluetoothDevice.reset();
    }
}
