/*
 * Connection to a dongle, running a DongleThread with the secure and autoReconnect flags. Its
 * header is the three-byte terminator, which the base class writes after quiet periods when
 * reconnect is on.
 */
package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;

import serial.SessionListener;

public class DongleConnection extends BaseConnection {
    private final boolean secure;
    private final boolean autoReconnect;

    static final byte[] terminator = new byte[]{'z', '>', '\r'};

    /**
     * Defaults are autoReconnect on and a 10000 ms watchdog timeout.
     */
    public DongleConnection(Context context, SessionListener listener, boolean reconnect, boolean secure) {
        // watchdog timeout in ms
        this(context, listener, reconnect, secure, true, 10000);
    }

    public DongleConnection(Context context, SessionListener listener, boolean reconnect, boolean secure, boolean autoReconnect, int timeout) {
        super(context, listener, reconnect, timeout);
        this.secure = secure;
        this.autoReconnect = autoReconnect;
    }

    /**
     * Status callbacks are ignored.
     */
    @Override
    public void onStatus2(int what) {
    }

    @Override
    protected ConnectThread createConnectThread(BluetoothAdapter adapter, Handler handler, String deviceSerial) {
        return new DongleThread(adapter, handler, secure, autoReconnect, deviceSerial);
    }

    @Override
    protected byte[] getHeader() {
        return terminator;
    }
}
