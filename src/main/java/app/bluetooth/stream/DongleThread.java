/*
 * Turns the dongle's byte stream into handler messages. In secure mode each character is posted
 * alone as what 5 with arg2 0xff. Otherwise characters collect in a 256-slot buffer: a '>' sends
 * the collected text as one char array, and a '<' makes the next two characters literal. Example:
 * a b < > x > sends "ab>x".
 */
package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

import java.io.IOException;

final class DongleThread extends ConnectThread {
    final boolean secure;
    final boolean autoReconnect;
    private static final byte[] terminator = new byte[]{'z', '>', '\r'};
    private final char[] charBuffer = new char[256];
    private int bufferLength;
    private int escapeCount;

    public DongleThread(BluetoothAdapter adapter, Handler handler, boolean secure, boolean autoReconnect, String deviceSerial) {
        super(adapter, handler, deviceSerial);
        escapeCount = 0;
        bufferLength = 0;
        setName("DongleBTConnection");
        this.secure = secure;
        this.autoReconnect = autoReconnect;
    }


    private char[] drainBuffer() {
        char[] result = new char[bufferLength];
        System.arraycopy(charBuffer, 0, result, 0, bufferLength);
        bufferLength = 0;
        return result;
    }

    private void sendBuffer() {
        handler.obtainMessage(5, drainBuffer()).sendToTarget();
    }

    @Override
    protected void onCharRead(char ch) {
        if (secure) {
            handler.obtainMessage(5, (int) ch, 0xff).sendToTarget();
        } else if (escapeCount > 0) {
            escapeCount--;
            charBuffer[bufferLength++] = ch;
        } else if (ch == '<') {
            escapeCount = 2;
        } else if (ch == '>') {
            if (bufferLength > 0) {
                sendBuffer();
                bufferLength = 0;
            }
        } else {
            charBuffer[bufferLength++] = ch;
        }

        // A full buffer is held at 255 characters, so further characters overwrite its last slot
        // until the next '>'.
        if (bufferLength >= charBuffer.length) {
            bufferLength = charBuffer.length - 1;
        }
    }

    @Override
    protected void onStreamOpen() throws IOException {
        // In framed mode with autoReconnect, the terminator is written once right after the stream
        // opens.
        if (autoReconnect && !secure) {
            writeBytes(terminator);
        }
    }
}
