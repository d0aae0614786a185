/*
 * Runs one classic Bluetooth stream connection through a ConnectThread that subclasses supply, and
 * relays its events to a SessionListener. onAddress stores the target and enables connecting, and
 * connect starts a thread only from the idle state. The handler turns the thread's messages into
 * state changes and listener calls, and when a thread stops it calls connect again. A broadcast
 * receiver tracks ACL links and adapter power; a watchdog, kicked on each received item,
 * disconnects on timeout; with reconnect set, the getHeader bytes are written after quiet periods.
 * onConnected2 and onDisconnected switch the whole cycle off.
 */
package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.Objects;

import app.ui.logging.AppLog;
import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import serial.WatchDog;

public abstract class BaseConnection implements WatchDog.TimeoutListener, DeviceListener {
    final boolean reconnect;
    Context context;
    BluetoothDevice connectedDevice;
    ConnectThread connectThread;
    // 0x80 idle, 0x10 connecting, 0x20 connected, 0x40 closing
    int state = 0x80;
    boolean enabled = false;
    boolean deviceConnected = false;
    MacAddress connectionInfo;
    SessionListener listener;
    /**
     * ACL_CONNECTED only counts for the device of the current connect thread. While
     * deviceConnected is set, connect will not start another thread; when that device's link
     * drops, the flag is cleared and connect is called again.
     */
    private final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice connectedDevice = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (connectThread != null && connectThread.getDevice() != null && connectThread.getDevice().getAddress().equals(connectedDevice.getAddress())) {
                    BaseConnection.this.connectedDevice = connectThread.getDevice();
                    deviceConnected = true;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice disconnectedDevice = intent.getExtras().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                if (connectedDevice != null && connectedDevice.getAddress().equals(disconnectedDevice.getAddress())) {
                    deviceConnected = false;
                    connectedDevice = null;
                    connect();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Turning off cancels the running thread through disconnect; once the adapter is
                // fully off, only the ACL flag is cleared.
                if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_TURNING_OFF) {
                    disconnect();
                } else if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_OFF) {
                    deviceConnected = false;
                }
            }
        }
    };

    // messages from the connect thread: 1 state change, 2 error, 3 started, 4 stopped, 5 data
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    AppLog.info("BT STATE_CHANGE " + msg.arg1);
                    break;
                // ConnectThread posts error 7 after each failed socket connect, and that code goes
                // to the listener as onStart instead of to the log.
                case 2:
                    if (msg.arg1 == 7)
                        listener.onStart();
                    else
                        AppLog.warn("Error " + msg.arg1);
                    break;
                case 5:
                    // arg2 255 marks a single character in arg1 (DongleThread in secure mode),
                    // passed on as a status; otherwise obj holds a whole decoded message. Either
                    // way the watchdog is kicked and a header write is scheduled one second later.
                    if (msg.arg2 == 255) {
                        if (watchdog != null) watchdog.kick();
                        listener.onStatus(msg.arg1);
                    } else {
                        char[] chars = (char[]) msg.obj;
                        if (watchdog != null) watchdog.kick();
                        listener.onMessage(chars);
                    }
                    scheduleRetry(1000);
                    break;

                // Started: if connecting was disabled in the meantime, the link is torn down at
                // once instead of being reported.
                case 3:
                    state = 0x20;
                    if (!enabled) {
                        disconnect();
                        return;
                    }
                    listener.onReady2();
                    if (watchdog != null)
                        watchdog.start();

                    scheduleRetry(3000);
                    break;
                // Stopped: back to idle, any pending header write is cancelled, and connect runs
                // again, which does nothing unless still enabled and deviceConnected is false.
                case 4:
                    state = 0x80;
                    connectThread = null;
                    if (watchdog != null)
                        watchdog.stop();
                    scheduleRetry(-1);
                    listener.onStop();
                    connect();
                default:
                    break;
            }
        }
    };
    final WatchDog watchdog;
    boolean retryScheduled = false;
    /**
     * Sends the header and clears retryScheduled, so scheduleRetry can queue the next one.
     */
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onData(getHeader());
            retryScheduled = false;
        }
    };

    public BaseConnection(Context context, SessionListener listener, boolean reconnect, int timeout) {
        this.context = context;
        this.listener = listener;
        this.reconnect = reconnect;
        context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(aclReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        context.registerReceiver(aclReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        watchdog = timeout > 0 ? new WatchDog(this, timeout) : null;
    }


    @Override
    public void onConnected2() {
        enabled = false;
        disconnect();
    }

    /**
     * Preconditions are that the connection is enabled, idle and has deviceConnected false, and
     * that connectionInfo, set by onAddress, does not report isZero. The state moves to connecting
     * before the thread starts, so a second call cannot start a second thread.
     */
    void connect() {
        if (!enabled)
            return;

        if (state != 0x80)
            return;

        if (deviceConnected)
            return;

        if (connectionInfo.isZero())
            return;

        state = 0x10;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Objects.requireNonNull(bluetoothAdapter, "Bluetooth not supported on this device");
        connectThread = createConnectThread(bluetoothAdapter, handler, connectionInfo.getColonAddress());
        connectThread.start();
    }

    protected abstract ConnectThread createConnectThread(BluetoothAdapter bluetoothAdapter, Handler handler, String deviceSerial);

    /**
     * Only a connecting or connected state with a live thread is cancelled; the state stays
     * closing until the thread's stop message returns it to idle.
     */
    void disconnect() {
        if (state == 0x40 || state == 0x80) {
            return;
        }

        if (connectThread == null) {
            return;
        }
        state = 0x40;
        connectThread.cancel();
        connectThread = null;
    }


    /**
     * Writes only while connected; an IOException or a missing thread is reported as false rather
     * than thrown.
     */
    @Override
    public boolean onData(byte[] data) {
        if (state != 0x20)
            return false;

        if (connectThread != null) {
            try {
                connectThread.writeBytes(data);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    protected abstract byte[] getHeader();

    @Override
    public void onAddress(MacAddress connectionInfo) {
        enabled = true;
        this.connectionInfo = connectionInfo;
        connect();
    }

    /**
     * Disables and disconnects before unregistering; an exception from unregisterReceiver, as when
     * the receiver is no longer registered, is ignored.
     */
    @Override
    public void onDisconnected() {
        onConnected2();
        try {
            context.unregisterReceiver(aclReceiver);
        } catch (Exception ex) {
        }
        context = null;
    }


    /**
     * -1 cancels a pending header write. Any other delay schedules one only if none is pending, so
     * new data does not push it back: data at 0 ms schedules the write for 1000 ms, and more data
     * at 500 ms leaves it there. Without reconnect nothing happens.
     */
    void scheduleRetry(int delay) {
        if (!reconnect)
            return;

        if (delay == -1) {
            retryHandler.removeMessages(0);
            retryScheduled = false;
        } else if (!retryScheduled) {
            retryHandler.sendEmptyMessageDelayed(0, delay);
            retryScheduled = true;
        }

    }

    @Override
    public boolean handleCommand(int command) {
        if (state != 0x20)
            return false;

        if (connectThread != null) {
            try {
                connectThread.writeByte(command);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onAck(int timeoutms) {
        if (watchdog != null)
            watchdog.setTimeout(timeoutms);
    }

    /**
     * A watchdog timeout disconnects; the stop message that follows triggers a fresh connect while
     * the connection is still enabled.
     */
    @Override
    public void onTimeout() {
        disconnect();
    }
}
