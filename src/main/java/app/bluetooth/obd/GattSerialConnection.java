/*
 * Runs the same scan, GATT connect and teardown sequence as GattConnection, but receives the GATT
 * callbacks itself and builds a BleSerialChannel over two characteristics. The device is chosen by
 * matching its advertised name to the stored device's address field, and only the legacy
 * startLeScan API is used. Service discovery enables notifications, the confirmed descriptor write
 * schedules createSerialPort 50 ms later, and only then does state reach connected_rdy and the
 * listener hear onConnected. After that, sent data and incoming notification values go through the
 * channel.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.ui.logging.AppLog;

/**
 * Extending BluetoothGattCallback directly puts every GATT event of the connection in this class.
 */
public class GattSerialConnection extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * One receiver handles the three ACL actions, and release unregisters it; no serial object
     * exists until createSerialPort runs.
     */
    public GattSerialConnection(Context cntx, ConnectionStateListener l) {
        context = cntx;
        listener = l;

        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }

    /**
     * Looked up from target.writeUuid in onServicesDiscovered and passed to the serial channel.
     */
    BluetoothGattCharacteristic readCharacteristic;


    /**
     * Every delayed step and timeout is dispatched here by its what code.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_TIMEOUT:
                    AppLog.error( "Connect Timeout");
                    handler.removeMessages(CONNECT_TIMEOUT);
                    handler.removeMessages(DELAYED_CONNECT);
                    disconnect(7);
                    break;
                case DELAYED_CONNECT:
                    createSerialPort();
                    break;
                case CONNECT_GATT:
                    BluetoothDevice d = (BluetoothDevice) msg.obj;
                    connectGatt(d);
                    break;
                case SCAN_TIMEOUT:
                    onScanTimeout();
                    break;
                case ACL_TIMEOUT:
                    if (state == GattConnection.State.shutdown)
                        break;
                    AppLog.error("ACL Timeout");
                    // Fires when disconnect waited 20 s and no ACL disconnect arrived; reports the
                    // reason stored by disconnect.
                    notifyDisconnected(disconnectReason);
                    break;
            }
        }

    };

    static final int CONNECT_GATT = 1;
    static final int CONNECT_TIMEOUT = 3;
    static final int DELAYED_CONNECT = 2;
    static final int SCAN_TIMEOUT = 5;
    static final int ACL_TIMEOUT = 4;

    final Context context;
    final ConnectionStateListener listener;
    BluetoothGatt gatt;
    /**
     * Null until createSerialPort runs; a new channel is built on each successful connect.
     */
    BleSerialChannel serialPort;
    boolean aclConnected = false;
    GattConnection.State state = GattConnection.State.no_con;
    /**
     * Looked up from target.readUuid; notification is enabled on it during discovery and turned
     * off in disconnect.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    int disconnectReason = 0;
    /**
     * Set by startConnect; onLeScan reads its address and onServicesDiscovered its UUIDs, so
     * startConnect must run before scanning.
     */
    BleDeviceStore.StoredDevice target;

    /**
     * state becomes shutdown first, so later ACL and GATT disconnect events are ignored.
     * removeCallbacksAndMessages(null) clears every pending step and timeout at once, and the
     * listener is not told.
     */
    public void release() {
        state = GattConnection.State.shutdown;
        handler.removeCallbacksAndMessages(null);
        BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
        try {
            context.unregisterReceiver(aclReceiver);
        } catch (Exception e) {
            Log.e("test", "Gatt unregister Receiver");
        }
        if (gatt != null)
            gatt.close(); // Ressourcen freigeben
        gatt = null;
        AppLog.debug( "GATT_Connection close() shutdown");

    }

    /**
     * Does nothing unless state is still scanning. This object is the GATT callback, and a 10 s
     * CONNECT_TIMEOUT stays pending until the descriptor write succeeds.
     */
    void connectGatt(BluetoothDevice d) {
        if (state != GattConnection.State.scanning) {
            AppLog.warn("Handler CONNECT_GATT im falschen Status: " + state);
            return;
        }

        state = GattConnection.State.gatt_connecting;
        gatt = d.connectGatt(context, false, this);
        if (gatt != null) {
            handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 10000);
        } else {
            AppLog.error("Gatt returned vom device war null");
            disconnect(1);
        }
    }

    /**
     * Any state other than gatt_connected disconnects with 8. state is set to connected_rdy before
     * onConnected fires, so a send made from the listener is accepted.
     */
    void createSerialPort() {
        if (state != GattConnection.State.gatt_connected) {
            AppLog.error("Handler delayedConnect() im falschen Status: " + state);
            disconnect(8);
            return;
        }


        serialPort = new BleSerialChannel(gatt, listener, writeCharacteristic, readCharacteristic);
        AppLog.info("(5) Serial Port created");

        state = GattConnection.State.connected_rdy;
        AppLog.info("(6) connected");
        listener.onConnected();
    }

    /**
     * The first call of a teardown records the reason, closes the channel if one exists, closes
     * gatt and reports onDisconnecting. It then either finishes at once when no ACL link is up or
     * waits up to 20 s for the ACL disconnect; later calls while disconnecting change nothing.
     */
    void disconnect(int reason) {
        AppLog.info("--- disconnect : " + reason + " in state " + state + " ---");
        handler.removeMessages(CONNECT_TIMEOUT);
        handler.removeMessages(DELAYED_CONNECT);
        handler.removeMessages(SCAN_TIMEOUT);
        if (state == GattConnection.State.no_con)
            return;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(this);

        if (state != GattConnection.State.disconnecting) {
            state = GattConnection.State.disconnecting;
            disconnectReason = reason;

            if (serialPort != null)
                serialPort.close();
            if (gatt != null) {
                if (writeCharacteristic != null)
                    gatt.setCharacteristicNotification(writeCharacteristic, false);
                writeCharacteristic = null;
                gatt.disconnect();
                gatt.close(); // Ressourcen freigeben
                AppLog.warn("disconnected und BTLE freigegeben");
            }
            listener.onDisconnecting();
            if (!aclConnected)
                notifyDisconnected(disconnectReason);
            else
                handler.sendEmptyMessageDelayed(ACL_TIMEOUT, 20000);
        }
    }

    /**
     * Returning to no_con lets startScan run again; disconnect has already closed gatt.
     */
    void notifyDisconnected(int reason) {
        state = GattConnection.State.no_con;
        gatt = null;
        listener.onDisconnected(reason);
    }

    /**
     * Events from any BluetoothGatt other than the one opened by connectGatt are ignored. A failed
     * connect reports 2 and a connect outside gatt_connecting reports 3; a disconnect reports -1
     * or 10 unless shut down, and other newState values are ignored.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (gatt != this.gatt) {
            return;
        }
        int reason;
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    AppLog.error("(3) GATT state 'connected' kein Erfolg");
                    reason = 2;
                } else {
                    if (state != GattConnection.State.gatt_connecting) {
                        AppLog.warn("will DISCOVER_SERVICES aber Status: " + state);
                        disconnect(3);
                        return;
                    }
                    AppLog.info("(3) GATT state 'connected' ");
                    state = GattConnection.State.gatt_connected;
                    this.gatt.discoverServices();
                    return;
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                if (state == GattConnection.State.shutdown)
                    return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    AppLog.error("GATT state 'disconnected' ohne Erfolg ?! " + status);
                    reason = -1;
                } else {
                    AppLog.info("GATT state 'disconnected'");
                    reason = 10;
                }
                break;
            default:
                return;
        }
        disconnect(reason);
    }

    /**
     * Looks up the service through this.gatt, not the parameter, and both characteristics must
     * exist. Notification is enabled locally and on the first descriptor, and the write result
     * arrives in onDescriptorWrite. Failures disconnect with 4 for a failed discovery, 5 for a
     * missing service or 6 for a missing characteristic.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        int reason;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService svc = this.gatt.getService(target.serviceUuid);
            if (svc != null) {
                AppLog.info("(4) Services Discovered");
                writeCharacteristic = svc.getCharacteristic(target.readUuid);
                readCharacteristic = svc.getCharacteristic(target.writeUuid);
                if (writeCharacteristic != null && readCharacteristic != null) {
                    this.gatt.setCharacteristicNotification(writeCharacteristic, true);

                    BluetoothGattDescriptor bluetoothGattDescriptor =
                            writeCharacteristic.getDescriptors().get(0);
                    bluetoothGattDescriptor.setValue(
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    this.gatt.writeDescriptor(bluetoothGattDescriptor);
                    return;
                } else {
                    AppLog.error("onServicesDiscovered, fifo null");
                    reason = 6;
                }
            } else {
                AppLog.error("onServicesDiscovered, es war aber kein SPP Service drinnen");
                reason = 5;
            }
        } else {
            AppLog.error("onServicesDiscovered war kein Success / Status: " + status);
            reason = 4;
        }

        disconnect(reason);
    }

    /**
     * A failed write does nothing here, so CONNECT_TIMEOUT stays pending and later disconnects
     * with 7.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Connect Timeout stoppen
            handler.removeMessages(CONNECT_TIMEOUT);
            handler.sendEmptyMessageDelayed(DELAYED_CONNECT, 50);
        }
    }

    /**
     * Forwards the value and status of each completed characteristic write to the serial channel.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        serialPort.onWriteResult(characteristic.getValue(), status);
    }

    /**
     * Values that arrive before createSerialPort or during teardown are dropped.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (state == GattConnection.State.connected_rdy)
            serialPort.feed(characteristic.getValue());
    }

    /**
     * Restarts the scan from no_con after 10 s without a match or 500 ms after a failed start;
     * once state has left scanning it does nothing.
     */
    void onScanTimeout() {
        if (state != GattConnection.State.scanning)
            return;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
        state = GattConnection.State.no_con;
        startScan();
    }

    /**
     * Data sent outside connected_rdy is logged and dropped.
     */
    void send(byte[] data) {
        if (state != GattConnection.State.connected_rdy) {
            AppLog.error("send im falschen Status " + state);
            return;
        }

        serialPort.enqueue(data);
    }


    /**
     * The stored address is logged here and is also the name onLeScan compares against.
     */
    boolean startConnect(BleDeviceStore.StoredDevice target) {
        if (target == null)
            return false;

        AppLog.info("--- startConnect call " + target.address + " ---");
        this.target = target;
        return startScan();
    }

    /**
     * disconnectReason is cleared even when the state check rejects the call. SCAN_TIMEOUT is
     * scheduled 500 ms after a failed start or 10 s after a successful one.
     */
    boolean startScan() {
        disconnectReason = 0;
        if (state != GattConnection.State.no_con) {
            AppLog.warn("Handler START SCAN im falschen Status: " + state);
            return false;
        }
        state = GattConnection.State.scanning;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AppLog.info("(1) starte Scan");
        boolean result = adapter.startLeScan(this);

        if (!result) {
            AppLog.error("kann keinen LE Scan starten ?!");
            handler.sendEmptyMessageDelayed(SCAN_TIMEOUT, 500);
            return false;
        } else
            handler.sendEmptyMessageDelayed(SCAN_TIMEOUT, 10000);
        return true;

    }

    /**
     * A device whose advertised name equals target.address stops the scan and its timeout, and
     * CONNECT_GATT follows 500 ms later; connectGatt ignores any extra message once state has
     * moved on.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null)
            return;
        String name = device.getName();
        if (name != null && name.equals(target.address)) {
            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
            handler.removeMessages(SCAN_TIMEOUT);
            AppLog.info("(2) Scan Device gefunden (RSSI: " + rssi + ")");
            handler.sendMessageDelayed(handler.obtainMessage(CONNECT_GATT, rssi, 0, device), 500);
        }
    }

    /**
     * Only broadcasts for the current gatt device count. An ACL connect sets aclConnected. An ACL
     * disconnect cancels ACL_TIMEOUT and either finishes a running teardown or starts one with
     * reason -2; a disconnect request is only logged.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (state == GattConnection.State.shutdown)
                return;

            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                BluetoothDevice d = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && gatt != null && gatt.getDevice() != null) {
                    if (d.getAddress().equals(gatt.getDevice().getAddress())) {
                        aclConnected = true;
                        AppLog.debug("*** ACL connected ***");
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return;
                BluetoothDevice d = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && gatt != null && gatt.getDevice() != null) {
                    if (d.getAddress().equals(gatt.getDevice().getAddress())) {
                        AppLog.debug("*** ACL disconnected ***");
                        handler.removeMessages(ACL_TIMEOUT);
                        aclConnected = false;
                        if (state == GattConnection.State.disconnecting)
                            notifyDisconnected(disconnectReason);
                        else
                            disconnect(-2);
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                AppLog.error("*** BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED ***");
            }
        }
    };

}
