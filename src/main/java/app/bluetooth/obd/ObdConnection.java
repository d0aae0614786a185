/*
 * Runs a BLE link to an adapter through GattConnection for a serial session, choosing the GATT
 * UUIDs by address prefix. connectionState moves from 128 to 16 in tryConnect, to 32 in
 * onConnected and to 64 in onDisconnecting. This state gates sending, commands and the forwarding
 * of frames. While connected, a WatchDog is kicked by status and frames, and onAck can change its
 * timeout; onTimeout disconnects with code -3. An optional keep-alive sends the probe bytes after
 * a quiet spell, and a few adapter control frames are handled before reaching the session.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.ui.logging.AppLog;
import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import serial.WatchDog;
import app.bluetooth.toggle.EnableTask;
import app.bluetooth.toggle.RestartTask;
import app.bluetooth.toggle.ResultListener;

import java.util.Objects;

public class ObdConnection implements DeviceListener, ConnectionStateListener, WatchDog.TimeoutListener, ResultListener {

    protected final SessionListener listener;
    protected final WatchDog watchdog;

    boolean flashMode = false;
    // 128 disconnected, 16 connecting, 32 connected, 64 disconnecting
    protected int connectionState = 128;

    boolean active = false;

    final GattConnection driver;

    final boolean keepAliveEnabled;
    boolean keepAliveSent = false;
    /**
     * Sends the probe bytes through onData, which drops them unless connected. It then clears
     * keepAliveSent so the next scheduleKeepAlive can queue another.
     */
    Handler keepAliveHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            onData(GattConnection.probeBytes);
            AppLog.verbose("sende keepAlive");
            keepAliveSent = false;
        }
    };

    MacAddress transport;
    EnableTask connectTask;
    RestartTask disconnectTask;

    public ObdConnection(Context ctx, SessionListener listener, boolean keepAliveEnabled, boolean adapterDebug) {
        this(ctx, listener, keepAliveEnabled, adapterDebug,true);
    }

    public ObdConnection(Context ctx, SessionListener listener, boolean keepAliveEnabled, boolean adapterDebug, boolean autoReconnect) {
        this.listener = listener;
        this.keepAliveEnabled = keepAliveEnabled;
        this.flashMode = adapterDebug;
        driver = new GattConnection(ctx, this, adapterDebug, autoReconnect);
        watchdog = new WatchDog(this, 10000);
    }

    @Override
    public void onDisconnected(int reason) {
        AppLog.info((flashMode ? "FLASH: ":"") + "BTLECon - onDisconnected " + reason);
        connectionState = 128;
        // Reason -1 starts a RestartTask whose success calls tryConnect; any other reason retries
        // at once.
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

        // A link that completes after active was cleared by onConnected2 or onDisconnected is
        // dropped instead of started.
        if(!active) {
            driver.disconnect(10);
            return;
        }
        if(watchdog != null) {
            watchdog.start();
        }
        // The first keep-alive is queued 3000 ms after connecting; later ones are armed by
        // incoming frames.
        scheduleKeepAlive(3000);
        if(listener != null) {
            listener.onReady2();
        }
    }

    @Override
    public void onConnected2() {
        active = false;
        driver.disconnect(11);
    }


    @Override
    public void onStatus2(int delay) {
        // Clamps to 10..99 before the digits are taken. For example, 5 becomes 10, and 42 goes
        // out as "a1842\r".
        delay = delay < 10 ? 10 : delay > 99 ? 99 : delay;
        byte[] delayArray = Integer.toString(delay).getBytes();
        driver.send(new byte[]{'a', '1', '8', delayArray[0], delayArray[1], '\r'});
        AppLog.debug("sende Dongle Timings "+(char)delayArray[0]+(char)delayArray[1]);
    }

    @Override
    public boolean onData(byte[] data) {
        if(connectionState != 32) {
            return false;
        }
        driver.send(data);
        return true;
    }

    @Override
    public void onAck(int timeout) {
        if(watchdog != null) {
            watchdog.setTimeout(timeout);
        }
    }


    @Override
    public void onStatus(int status) {
        if(watchdog != null) {
            watchdog.kick();
        }
        if(listener != null) {
            listener.onStatus(status);
        }
    }

    @Override
    public void onAddress(MacAddress transport) {
        if(transport == null) {
            Log.e("test", "wrn");
        }
        active = true;
        this.transport = transport;
        tryConnect();
    }

    @Override
    public void onDisconnected() {
        // Tasks are cancelled and active cleared before the disconnect, so neither a task result
        // nor a disconnect callback can start a new link.
        if(connectTask != null) {
            connectTask.cancel(true);
        }
        if(disconnectTask != null) {
            disconnectTask.cancel(true);
        }
        active = false;
        driver.disconnect(12);
        driver.release();
    }

    @Override
    public void onDisconnecting() {
        AppLog.info((flashMode ? "FLASH: ":"") + "BTLECon - onDisconnecting");
        // The watchdog and any queued keep-alive are stopped, and the session hears onStop only if
        // the link had reached state 32.
        boolean wasReady = connectionState == 32;
        connectionState = 64;
        if(watchdog != null) {
            watchdog.stop();
        }
        scheduleKeepAlive(-1);
        if(wasReady && listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            tryConnect();
        }
        connectTask = null;
        disconnectTask = null;
    }

    @Override
    public void onMessage(char[] frame) {
        // An RGO frame is answered with the CREDS command, while B16 and B18 frames are only
        // dropped or logged. These three are handled in any state and never reach the session or
        // the watchdog.
        if(frame.length >= 3) {
            if (frame[0] == 'B' && frame[1] == '1' && frame[2] == '6') {
                return;
            }
            else if (frame[0] == 'R' && frame[1] == 'G' && frame[2] == 'O') {
                driver.send(credsCommand);
                AppLog.debug("Dongle will GO Signal, sende...");
                return;
            }
            else if (frame[0] == 'B' && frame[1] == '1' && frame[2] == '8') {
                AppLog.debug("Dongle bestätigt neues Delay "+frame[3]+frame[4]+" ms");
                return;
            }
        }
        // Other frames are dropped while disconnected or disconnecting. Otherwise they kick the
        // watchdog, go to the session and arm a keep-alive 1000 ms later unless one is already
        // pending.
        if (connectionState == 128 || connectionState == 64) {
            return;
        }
        if (watchdog != null) {
            watchdog.kick();
        }
        if (listener != null) {
            listener.onMessage(frame);
        }
        scheduleKeepAlive(1000);
    }

    @Override
    public boolean handleCommand(int cmd) {
        if(connectionState != 32) {
            return false;
        }
        driver.send(new byte[]{(byte)cmd});
        return true;
    }

    @Override
    public void onTimeout() {
        driver.disconnect(-3);
    }

    /**
     * A device without Bluetooth throws NullPointerException here. With the adapter on, it moves
     * to 16 and connects with the UUIDs from BleDeviceStore.forAddress, which is null for an
     * unknown prefix. Otherwise EnableTask runs and its success calls tryConnect again.
     */
    void tryConnect() {
        if(!active) {
            return;
        }

        if(!(connectionState == 128)) {
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Objects.requireNonNull(adapter, "Bluetooth not supported on this device");

        if (transport.isZero()) {
            return;
        }
        if (adapter.getState() == BluetoothAdapter.STATE_ON) {
            connectionState = 16;
            driver.startConnect(transport.getRawAddress(), BleDeviceStore.forAddress(transport.getRawAddress()));
        } else {
            connectTask = new EnableTask(this);
            connectTask.execute();
        }
    }

    /**
     * A value of -1 cancels a pending keep-alive and clears the flag. Any other value queues one
     * only if none is pending, so frames arriving every 200 ms do not push it back, and it still
     * fires 1000 ms after the first of them.
     */
    void scheduleKeepAlive(int millis) {
        if(!keepAliveEnabled) {
            return;
        }
        if(millis == -1) {
            keepAliveHandler.removeMessages(0);
            keepAliveSent = false;
        } else if(!keepAliveSent) {
            keepAliveHandler.sendEmptyMessageDelayed(0, millis);
            keepAliveSent = true;
        }
    }
    final static byte[] credsCommand = {'C', 'R', 'E', 'D', 'S', '\r'};

}
