/*
 * Sets up the phone's side of Bluetooth pairing for tests. It grants BLUETOOTH_CONNECT and then
 * sets the shadow default adapter's bonded set to the named devices, in the order they were given.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

/** The phone's part: devices paired in its Bluetooth settings, and the app allowed to see them. */
public final class BondedDevices {

    private BondedDevices() {
    }

    /** Pairs the devices given as name, address, name, address, ... in this order. */
    public static void pair(String... nameAndAddress) {
        // The permission is granted first, so app code under test may list the bonded devices and
        // read their names.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // LinkedHashSet keeps the pairing order, which a list of bonded devices then shows.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        // Arguments are read in pairs; if the count is odd, the last name has no address and is
        // ignored.
        for (int i = 0; i + 1 < nameAndAddress.length; i += 2) {
            BluetoothDevice device = adapter.getRemoteDevice(nameAndAddress[i + 1]);
            shadowOf(device).setName(nameAndAddress[i]);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }
}
