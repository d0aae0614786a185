/*
 * Connection without reconnect and without a watchdog (timeout 0), whose thread is a
 * BluetoothConnection kept in connectThread2 as well as in the base field. Because reconnect is
 * false, scheduleRetry returns at once and the null header is never sent.
 */
package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import serial.SessionListener;

public class PlainConnection extends BaseConnection {

    BluetoothConnection connectThread2;
    public PlainConnection(Context context, SessionListener listener) {
        super(context, listener,false, 0);
    }

    @Override
    public void onStatus2(int what) {

    }


    @Override
    public boolean onData(byte[] data) {

        return super.onData(data);
    }

    @Override
    protected ConnectThread createConnectThread(BluetoothAdapter bluetoothAdapter, Handler handler, String deviceSerial) {
        connectThread2 = new BluetoothConnection(bluetoothAdapter, handler, deviceSerial);
        return connectThread2;
    }

    @Override
    protected byte[] getHeader() {
        return null;
    }
}
