/*
 * Receives GATT callbacks from the Bluetooth stack and drops those not for the connection and
 * characteristic registered through setGatt and setCharacteristic. The rest are reposted as
 * numbered messages to a Handler, which then calls the event or data listener. Each callback
 * compares its gatt with the stored one, so setGatt has to be called before the connection starts
 * reporting. The Handler is built with no Looper argument, so the listeners run on the looper of
 * the thread that created this object.
 */
package app.bluetooth.obd;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Objects;

public class BleGattCallback extends BluetoothGattCallback{

    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    GattEventListener eventListener;
    GattDataListener dataListener;

    public BleGattCallback(GattEventListener eventListener, GattDataListener dataListener) {
        this.eventListener = eventListener;
        this.dataListener = dataListener;
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes are 1 connected, 2 disconnected, 3 services discovered, 4 notification
            // data, 5 write completed and 6 descriptor written. arg1 carries the GATT status and
            // obj the payload; unknown codes are ignored.
            switch (msg.what) {
                case 1:
                    eventListener.onConnected(msg.arg1);
                    break;
                case 2:
                    eventListener.onDisconnected(msg.arg1);
                    break;
                case 3:
                    eventListener.onServicesDiscovered2(msg.arg1);
                    break;
                case 4:
                    dataListener.onData((byte[]) msg.obj);
                    break;
                case 5:
                    dataListener.onWrite((byte[]) msg.obj, msg.arg1);
                    break;
                case 6:
                    eventListener.onDescriptorWrite2(msg.arg1, (BluetoothGattDescriptor) msg.obj);
                    break;
            }
        }
    };

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setGatt(BluetoothGatt gatt) {
        // Null is rejected, so the identity checks in the callbacks compare against a set
        // connection.
        this.gatt = Objects.requireNonNull(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The value is read before the identity check; notifications from any other connection or
        // characteristic are logged and dropped.
        byte[] data = characteristic.getValue();
        if (gatt != this.gatt || characteristic != this.characteristic) {
            Log.e("test", "onCharacteristicChanged (im Treader), wrong gatt or charact");
            return;
        }
        handler.obtainMessage(4, 0, 0, data).sendToTarget();
    }

    public interface GattEventListener {
        void onDescriptorWrite2(int status, BluetoothGattDescriptor descriptor);
        void onServicesDiscovered2(int status);
        void onConnected(int status);
        void onDisconnected(int status);
    }
    public interface GattDataListener {
        void onWrite(byte[] data, int status);
        void onData(byte[] data );
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // Write completions are forwarded with their status in arg1, but only for the registered
        // characteristic.
        if (gatt != this.gatt || characteristic != this.characteristic) {
            return;
        }
        handler.obtainMessage(5, status, 0, data).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(gatt != this.gatt) {
            return;
        }
        // Only the connected and disconnected states are forwarded; any other new state is
        // dropped.
        if(newState == BluetoothGatt.STATE_CONNECTED) {
            handler.obtainMessage(1, status, 0).sendToTarget();
        } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
            handler.obtainMessage(2, status, 0).sendToTarget();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if(gatt != this.gatt) {
            return;
        }
        handler.obtainMessage(6, status, 0, descriptor).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if(gatt != this.gatt) {
            return;
        }
        // Failed discovery is swallowed, so the listener only ever receives GATT_SUCCESS through
        // onServicesDiscovered2.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        handler.obtainMessage(3, status, 0).sendToTarget();
    }

}
