/*
 * Stand-in for the part of android.bluetooth.BluetoothGatt that Robolectric's ShadowBluetoothGatt
 * leaves out: a write reaches the peripheral (GattPeripheral) before the write callback, and a
 * disconnect or close ends the peripheral's link. Everything else is Robolectric's shadow.
 * Host side only.
 */
package standin.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowStandinGatt extends ShadowBluetoothGatt {

    @RealObject
    BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        GattPeripheral.written(gatt, characteristic);
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected void disconnect() {
        GattPeripheral.closedByPhone(gatt);
        super.disconnect();
    }

    @Implementation
    @Override
    protected void close() {
        GattPeripheral.closedByPhone(gatt);
        super.close();
    }
}
