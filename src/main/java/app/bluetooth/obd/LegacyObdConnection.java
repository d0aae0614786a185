/*
 * Bridges a serial session to a BLE link run by GattSerialConnection. The link is opened only
 * after onAddress supplies an address that matches the device saved in preferences. A ready flag
 * records whether the session still wants a link, and connectionState tracks the link as 128, 16,
 * 32 or 64. Data and commands reach the link only while connected, and incoming frames reach the
 * session unless disconnected or disconnecting. After a disconnect it either runs RestartTask or
 * retries the connection.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import app.ui.logging.AppLog;
import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import app.bluetooth.toggle.EnableTask;
import app.bluetooth.toggle.RestartTask;
import app.bluetooth.toggle.ResultListener;

public class LegacyObdConnection implements DeviceListener, ConnectionStateListener, ResultListener {

    boolean flashMode = false;
    // 128 disconnected, 16 connecting, 32 connected, 64 disconnecting
    protected int connectionState;

    boolean ready = false;

    final GattSerialConnection gattManager;

    MacAddress transport;
    EnableTask connectTask;

    final Context context;
    protected final SessionListener listener;
    RestartTask disconnectTask;

    public LegacyObdConnection(Context ctx, SessionListener listener) {
        connectionState = 128;
        this.context = ctx;
        this.listener = listener;
        flashMode = false;
        gattManager = new GattSerialConnection(ctx, this);
    }

    @Override
    public void onDisconnected(int reason) {
        AppLog.info((flashMode ? "FLASH: ":"") + "BTLECon - onDisconnected " + reason);
        connectionState = 128;
        // Reason -1 starts a RestartTask whose successful result calls tryConnect. Any other
        // reason retries at once, which tryConnect ignores unless ready.
        if(reason == -1) {
            disconnectTask = new RestartTask(this);
            disconnectTask.execute();
        } else {
            tryConnect();
        }
    }

    @Override
    public void onConnected() {
        AppLog.info((flashMode ? "FLASH: ":"") + "BTLECon - onConnected");
        connectionState = 32;
        // A link that completes after ready was cleared is torn down at once instead of being
        // reported to the session.
        if(!ready) {
            gattManager.disconnect(10);
            return;
        }
        if(listener != null) {
            listener.onReady2();
        }
    }

    @Override
    public void onConnected2() {
        ready = false;
        gattManager.disconnect(11);
    }


    @Override
    public void onStatus2(int delay) {
        throw new IllegalStateException("unavailable");
    }

    @Override
    public boolean onData(byte[] data) {
        if(connectionState != 32) {
            return false;
        }
        gattManager.send(data);
        return true;
    }

    @Override
    public void onAck(int timeout) {

    }

    @Override
    public void onStatus(int status) {
        if(listener != null) {
            listener.onStatus(status);
        }
    }

    @Override
    public void onAddress(MacAddress transport) {
        ready = true;
        this.transport = transport;
        tryConnect();
    }

    @Override
    public void onDisconnected() {
        // Cancels pending enable or restart tasks and clears ready, so tryConnect does nothing
        // until the next onAddress. Only then does it disconnect with code 12 and release the
        // link.
        if(connectTask != null) {
            connectTask.cancel(true);
        }
        if(disconnectTask != null) {
            disconnectTask.cancel(true);
        }
        ready = false;
        gattManager.disconnect(12);
        gattManager.release();
    }

    @Override
    public void onDisconnecting() {
        AppLog.info((flashMode ? "FLASH: ":"") + "BTLECon - onDisconnecting");
        // onStop is sent only when the link had reached state 32, not while it was still
        // connecting.
        boolean wasReady = connectionState == 32;
        connectionState = 64;
        if(wasReady && listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onResult(boolean success) {
        // A failed task leaves the connection idle; both task references are cleared either way.
        if(success) {
            tryConnect();
        }
        connectTask = null;
        disconnectTask = null;
    }

    @Override
    public void onMessage(char[] frame) {
        if (connectionState == 128 || connectionState == 64) {
            return;
        }
        if (listener != null) {
            listener.onMessage(frame);
        }
    }

    @Override
    public boolean handleCommand(int cmd) {
        if(connectionState != 32) {
            return false;
        }
        gattManager.send(new byte[]{(byte)cmd});
        return true;
    }

    /**
     * Connects only when ready, fully disconnected, Bluetooth is present and the address is
     * non-zero. With the adapter off it runs EnableTask, whose success calls back here. With it
     * on, the saved device must exist and its address must equal the transport's raw address,
     * otherwise it logs and gives up.
     */
    void tryConnect() {
        if(!ready) {
            return;
        }

        if(!(connectionState == 128)) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return; // no BT
        }

        if (transport.isZero()) {
            return;
        }
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            BleDeviceStore.StoredDevice dev = BleDeviceStore.loadLastDevice(context);
            if(dev == null) {
                Log.e("test", "no known BLE device");
                return;
            }
            if (dev.address.contentEquals(transport.getRawAddress())) {
                // State 16 is set before startConnect, so a repeated call returns early instead of
                // starting a second connection.
                connectionState = 16;
                gattManager.startConnect( BleDeviceStore.loadLastDevice(context));
            } else {
                Log.e("test", "stored mac != stored ble");
            }
        } else {
            connectTask = new EnableTask(this);
            connectTask.execute();
        }
    }
}
