/*
 * Connects to a BLE device chosen by its advertised name and drives it through a fixed sequence of
 * steps. A scan match posts CONNECT_GATT, and BleGattCallback then reports the connection and
 * service discovery back to the listener methods here. A delayed step opens the BleSerialWriter
 * and enables notifications. Every step and timeout runs through one Handler, and each step checks
 * state first, so a late or out-of-order message either ends in disconnect or is ignored. Teardown
 * goes through disconnect, which waits for an ACL disconnect broadcast or a 20 s ACL_TIMEOUT
 * before resetAndNotify reports the reason; release is the only place the ACL receiver is
 * unregistered.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.ui.logging.AppLog;

import java.util.Objects;
import java.util.UUID;

/**
 * GATT events come in from BleGattCallback, and legacy scan results come in through onLeScan; on
 * API 21 and later the ScanCallback forwards into the same onLeScan.
 */
public class GattConnection implements BleGattCallback.GattEventListener, BluetoothAdapter.LeScanCallback {

    private String deviceName;

    /**
     * reconnect is true only when mtest is false and drivrTest is true, and it alone decides
     * whether onDescriptorWrite2 queues probeBytes. All three ACL actions go to the same receiver.
     */
    public GattConnection(Context cntx, ConnectionStateListener l, boolean mtest, boolean drivrTest) {
        context = cntx;
        listener = l;
        reconnect = !mtest && drivrTest;

        serialPort = new BleSerialWriter(l, mtest);

        // The callback receives this listener and the serial writer now; doConnectGatt later hands
        // it the BluetoothGatt, and onServicesDiscovered2 hands it the characteristic.
        gattCallback = new BleGattCallback(this, serialPort);

        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        cntx.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
    }

    // holds an android.bluetooth.le.ScanCallback on API 21 and later
    Object scanCallback;

    private static final UUID TI_SVC_UUID = new UUID(2618528418700103555L, -1782032031871805695L);
    private static final UUID TI_CHAR_UUID = new UUID(2618528418700103555L, -1782032031871805693L);
    private static final UUID ALT_SVC_UUID = new UUID(7292228518481826274L, -7018288272672775936L);
    private static final UUID ALT_CHAR_UUID = new UUID(7292228518481826274L, -7018288272672775934L);

    /**
     * Queued by onDescriptorWrite2 when reconnect is set; it passes through send, so it is dropped
     * unless state is connected_rdy.
     */
    static final byte[] probeBytes = {'z', '>', 0xd};

    final BleGattCallback gattCallback;

    /**
     * Every delayed step and timeout of the connection is dispatched here by its what code.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_TIMEOUT:
                    AppLog.error("Connect Timeout");
                    handler.removeMessages(CONNECT_TIMEOUT);
                    handler.removeMessages(DELAYED_CONNECT);
                    disconnect(7);
                    break;
                case DELAYED_CONNECT:
                    delayedConnect();
                    break;
                case CONNECT_GATT:
                    BluetoothDevice d = (BluetoothDevice) msg.obj;
                    doConnectGatt(d);
                    break;
                case SCAN_TIMEOUT:
                    onScanTimeout();
                    break;
                case ACL_TIMEOUT:
                    // After release, a pending ACL timeout is ignored so the listener hears
                    // nothing more.
                    if (state == State.shutdown)
                        break;
                    AppLog.error("ACL Timeout");
                    // Fires when disconnect waited 20 s and no ACL disconnect for the device
                    // arrived; reports the reason disconnect saved.
                    resetAndNotify(retryReason);
                    break;
            }
        }

    };

    /**
     * CONNECT_GATT carries the BluetoothDevice as obj and the RSSI as arg1.
     */
    static final int CONNECT_GATT = 1;
    static final int CONNECT_TIMEOUT = 3;
    static final int DELAYED_CONNECT = 2;
    static final int SCAN_TIMEOUT = 5;
    static final int ACL_TIMEOUT = 4;

    final Context context;
    final ConnectionStateListener listener;
    final BleSerialWriter serialPort;
    /**
     * Set only by the ACL receiver, and only for the device of the current gatt; disconnect uses
     * it to choose between reporting at once and waiting for the ACL link to drop.
     */
    boolean aclConnected = false;
    final boolean reconnect;
    /**
     * Each handler step and GATT callback checks this before acting, so stale messages cannot
     * advance the connection.
     */
    State state = State.no_con;
    /**
     * Holds the reason given to the first disconnect of a teardown; startScan resets it to 0, and
     * resetAndNotify reports it.
     */
    int retryReason = 0;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic;
    UUID serviceUuid;
    UUID characteristicUuid;

    /**
     * On API 21 and later this stops the stored ScanCallback and clears it, so a second call does
     * nothing; on older APIs it stops the legacy scan registered with this object.
     */
    private void stopScan() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if(scanCallback!=null) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (scanner != null)
                    scanner.stopScan((ScanCallback) scanCallback);
            }
            scanCallback = null;
        }
        else
            BluetoothAdapter.getDefaultAdapter().stopLeScan(this);
    }

    /**
     * Looks up the serviceUuid and characteristicUuid stored by startConnect. On success it
     * cancels the connect timeout and schedules DELAYED_CONNECT 1 s later; otherwise it
     * disconnects with 4 for a failed discovery, 5 for a missing service or 6 for a missing
     * characteristic.
     */
    @Override
    public void onServicesDiscovered2(int status) {
        int reason;

        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.error( "onServicesDiscovered war kein Success / Status: " + status);
            reason = 4;
        }
        else {
            BluetoothGattService svc = gatt.getService(serviceUuid);
            if (svc != null) {
                writeCharacteristic = svc.getCharacteristic(characteristicUuid);
                if (writeCharacteristic != null) {
                    AppLog.info("(4) Services Discovered");
                    // Connect Timeout stoppen
                    handler.removeMessages(CONNECT_TIMEOUT);
                    handler.sendEmptyMessageDelayed(DELAYED_CONNECT, 1000);
                    gattCallback.setCharacteristic(writeCharacteristic);
                    return;
                } else {
                    AppLog.error( "onServicesDiscovered, fifo null");
                    reason = 6;
                }
            } else {
                AppLog.error( "onServicesDiscovered, es war aber kein SPP Service drinnen");
                reason = 5;
            }
        }

        disconnect(reason);
    }

    /**
     * state becomes shutdown first, so the ACL receiver, ACL_TIMEOUT and onDisconnected ignore
     * whatever arrives afterwards. gatt is closed without going through disconnect, so the
     * listener gets no callback.
     */
    public void release() {
        state = State.shutdown;
        handler.removeMessages(ACL_TIMEOUT);
        handler.removeMessages(CONNECT_TIMEOUT);
        handler.removeMessages(DELAYED_CONNECT);
        stopScan();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as on a second release; the exception is logged and ignored.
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
     * Runs 500 ms after a scan match and does nothing unless state is still scanning, so a
     * disconnect in between cancels it. autoConnect is false, and a 10 s CONNECT_TIMEOUT bounds
     * the wait through connection and service discovery.
     */
    void doConnectGatt(BluetoothDevice d) {
        if (state != State.scanning) {
            AppLog.warn("Handler CONNECT_GATT im falschen Status: " + state);
            return;
        }

        state = State.gatt_connecting;
        gatt = d.connectGatt(context, false, gattCallback);
        if (gatt != null) {
            gattCallback.setGatt(gatt);
            handler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, 10000);
        } else {
            AppLog.error("Gatt returned vom device war null");
            disconnect(1);
        }
    }

    /**
     * Runs 1 s after service discovery. It opens the serial writer, enables local notification and
     * writes ENABLE_NOTIFICATION_VALUE to the characteristic's first descriptor. State moves to
     * connected_rdy and onConnected fires once the write is issued, before onDescriptorWrite2
     * reports its result.
     */
    void delayedConnect() {
        if (state != State.gatt_connected) {
            AppLog.error("Handler delayedConnect() im falschen Status: " + state);
            disconnect(8);
            return;
        }

        serialPort.open(gatt, writeCharacteristic);

        gatt.setCharacteristicNotification(writeCharacteristic, true);

        BluetoothGattDescriptor bluetoothGattDescriptor =
                writeCharacteristic.getDescriptors().get(0);
        if (bluetoothGattDescriptor != null) {
            bluetoothGattDescriptor.setValue(
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(bluetoothGattDescriptor);

            state = State.connected_rdy;
            AppLog.info("(5) connected");
            listener.onConnected();
        } else {
            AppLog.error("bluetoothGattDescriptor null");
            disconnect(9);
        }
    }

    /**
     * The connect, delayed-connect and scan timers are cancelled on every call, even in no_con.
     * Only the first call of a teardown records the reason, closes the writer and gatt and reports
     * onDisconnecting; calls made while disconnecting change nothing. Without an ACL link it
     * finishes at once through resetAndNotify; otherwise it waits up to 20 s for the ACL
     * disconnect broadcast.
     */
    void disconnect(int reason) {
        AppLog.info("--- disconnect : " + reason + " in state " + state + " ---");
        handler.removeMessages(CONNECT_TIMEOUT);
        handler.removeMessages(DELAYED_CONNECT);
        handler.removeMessages(SCAN_TIMEOUT);
        if (state == State.no_con)
            return;
        stopScan();

        if (state != State.disconnecting) {
            state = State.disconnecting;
            retryReason = reason;

            serialPort.close();
            if (gatt != null) {
                if(writeCharacteristic!=null)
                gatt.setCharacteristicNotification(writeCharacteristic, false);
                writeCharacteristic = null;
                gatt.disconnect();
                gatt.close(); // Ressourcen freigeben
                AppLog.warn("disconnected und BTLE freigegeben");
            }
            listener.onDisconnecting();
            if (!aclConnected)
                resetAndNotify(retryReason);
            else
                handler.sendEmptyMessageDelayed(ACL_TIMEOUT, 20000);
        }
    }

    /**
     * Returning to no_con is what lets startScan run again. Each caller runs after disconnect has
     * closed gatt, so here only the reference is dropped.
     */
    void resetAndNotify(int reason) {
        state = State.no_con;
        gatt = null;
        listener.onDisconnected(reason);
    }

    /**
     * A failed status disconnects with 2, and success outside gatt_connecting disconnects with 3.
     * Otherwise service discovery starts, its result arrives in onServicesDiscovered2, and
     * CONNECT_TIMEOUT keeps running until discovery succeeds.
     */
    @Override
    public void onConnected(int status) { // gatt_connected
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.error( "(3) GATT state 'connected' kein Erfolg" );
            disconnect(2);
        } else  {
            if (state != State.gatt_connecting) {
                AppLog.warn( "will DISCOVER_SERVICES aber Status: " + state );
                disconnect(3);
                return;
            }
            AppLog.info( "(3) GATT state 'connected' ");
            state = State.gatt_connected;
            gatt.discoverServices();
        }
    }


    /**
     * Runs when nothing was found in 10 s, or 500 ms after a failed start. It restarts from no_con
     * because startScan requires that state. Scanning repeats until a match or until disconnect
     * removes SCAN_TIMEOUT.
     */
    void onScanTimeout() {
        if (state != State.scanning)
            return;
        stopScan();
        state = State.no_con;
        startScan();
    }

    /**
     * A disconnect during shutdown is ignored; otherwise reason -1 marks a failed status and 10 a
     * successful GATT disconnect.
     */
    @Override
    public void onDisconnected(int status) {
        if (state == State.shutdown)
            return;
        int reason;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            AppLog.error( "GATT state 'disconnected' ohne Erfolg ?! " + status);
            reason = -1;
        } else {
            AppLog.info( "GATT state 'disconnected'");
            reason = 10;
        }
        disconnect(reason);
    }

    /**
     * Neither status nor descriptor is checked. With reconnect set, the probe is handed to send,
     * which accepts it only while state is still connected_rdy.
     */
    @Override
    public void onDescriptorWrite2(int status, BluetoothGattDescriptor descriptor) {
        if (reconnect) {
            send(probeBytes);
        }
    }

    /**
     * Data sent outside connected_rdy is logged and dropped, not kept for later.
     */
    void send(byte[] data) {
        if (state != State.connected_rdy) {
            AppLog.error( "send im falschen Status " + state);
            return;
        }

        serialPort.enqueue(data);
    }



    /**
     * A null stored device returns false and leaves state untouched. target becomes the name to
     * match in onLeScan, and the device's readUuid becomes the characteristic looked up after
     * discovery.
     */
    boolean startConnect(String target, BleDeviceStore.StoredDevice dev) {
        if (dev == null)
            return false;

        AppLog.info("--- startConnect call " + target + " ---");
        deviceName = target;
        this.serviceUuid = dev.serviceUuid;
        this.characteristicUuid = dev.readUuid;
        return startScan();
    }

    /**
     * startConnect must set deviceName first, or requireNonNull throws. retryReason is cleared
     * even when the state check then rejects the call.
     */
    boolean startScan() {
        Objects.requireNonNull(deviceName);

        retryReason = 0;

        if(state != State.no_con) {
            AppLog.warn( "Handler START SCAN im falschen Status: " + state);
            return false;
        }
        state = State.scanning;

        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppLog.info("(1) starte Scan (new API)");
            // Wraps API 21 scan results so they go through the legacy onLeScan and match devices
            // the same way.
            scanCallback =new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        BluetoothDevice dev = result.getDevice();
                        byte[] scanRecord=result.getScanRecord().getBytes();
                        GattConnection.this.onLeScan(dev,result.getRssi(),scanRecord);
                    }
                };
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan((ScanCallback)scanCallback);
                result=true;
            } else {
                // getBluetoothLeScanner returns null when Bluetooth is off; the callback is
                // dropped so stopScan has nothing to stop.
                scanCallback = null;
                result = false;
            }
        }
        else {
            AppLog.info("(1) starte Scan");
            result = BluetoothAdapter.getDefaultAdapter().startLeScan(this);
        }

        // A SCAN_TIMEOUT is scheduled either way, 500 ms after a failed start or 10 s after a
        // successful one, and onScanTimeout restarts the scan from it.
        if(!result) {
            AppLog.error("kann keinen LE Scan starten ?!");
            handler.sendEmptyMessageDelayed(SCAN_TIMEOUT, 500);
            return false;
        } else
            handler.sendEmptyMessageDelayed(SCAN_TIMEOUT, 10000);
        return true;

    }

    /**
     * Matches when the advertised name equals deviceName. On a match the scan and its timeout
     * stop, and CONNECT_GATT is posted 500 ms later; a second match in that window posts another
     * message, which doConnectGatt ignores because the first one already moved state to
     * gatt_connecting.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device==null)
            return;
        String name = device.getName();
        if ( name != null && name.equals(deviceName) ) {
            stopScan();
            handler.removeMessages(SCAN_TIMEOUT);
            AppLog.info("(2) Scan Device gefunden (RSSI: " + rssi + ")");
            handler.sendMessageDelayed(handler.obtainMessage(CONNECT_GATT, rssi, 0, device), 500);
        }
    }

    /**
     * The connect path runs no_con, scanning, gatt_connecting, gatt_connected, connected_rdy.
     * disconnecting lasts until the ACL link drops or ACL_TIMEOUT fires, and shutdown, set by
     * release, is never left.
     */
    enum State {no_con, scanning, gatt_connecting, gatt_connected, connected_rdy, disconnecting, shutdown}

    /**
     * Only broadcasts whose device address matches the current gatt device count. An ACL connect
     * sets aclConnected. An ACL disconnect cancels ACL_TIMEOUT and either finishes a running
     * teardown or starts one with reason -2. A disconnect request is only logged.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (state == State.shutdown)
                return;

            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                Bundle extras = intent.getExtras();
                if(extras==null)
                    return;
                BluetoothDevice d = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && gatt != null && gatt.getDevice() != null) {
                    if (d.getAddress().equals(gatt.getDevice().getAddress())) {
                        aclConnected = true;
                        AppLog.debug( "*** ACL connected ***");
                    }
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Bundle extras = intent.getExtras();
                if(extras==null)
                    return;
                BluetoothDevice d = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (d != null && gatt != null && gatt.getDevice() != null) {
                    if (d.getAddress().equals(gatt.getDevice().getAddress())) {
                        AppLog.debug( "*** ACL disconnected ***");
                        handler.removeMessages(ACL_TIMEOUT);
                        aclConnected = false;
                        if (state == State.disconnecting)
                            resetAndNotify(retryReason);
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
