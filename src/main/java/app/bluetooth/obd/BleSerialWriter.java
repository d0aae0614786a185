/*
 * Writes outgoing bytes to a BLE characteristic in packets of up to 20 bytes and feeds bytes from
 * the GATT callback into a MessageParser, forwarding its messages and status codes to the
 * listener. The writer stays closed until open supplies the GATT connection and characteristic,
 * and close makes onData, onWrite, enqueue and writeChunk return early. Sending is paced by the
 * write callback: each successful onWrite schedules the next packet 5 ms later, and a failed one
 * queues the last packet again.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;

import app.ui.logging.AppLog;
import serial.MessageParser;

public class BleSerialWriter implements BleGattCallback.GattDataListener, MessageParser.Listener {
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    byte[] lastPayload = null;
    int errorCount = 0;
    /**
     * Static, so this logging switch is shared by every writer.
     */
    public static boolean verbose = true;
    boolean open = false;
    /**
     * Created with the no-argument constructor, these handlers run on the looper of the
     * constructing thread, and the queue is polled there.
     */
    Handler chunkHandler = new Handler() {
        public void handleMessage(Message message) {
            if (queue.hasChunks()) {
                writeChunk(queue.pollPacket());
            }
        }
    };
    Handler retryHandler = new Handler() {
        public void handleMessage(Message message) {
            enqueue(lastPayload);
        }
    };
    final ChunkQueue queue;
    final MessageParser serial;
    final MessageParser.Listener listener;

    public BleSerialWriter(MessageParser.Listener listener, boolean passthrough) {
        queue = new ChunkQueue(20);
        serial = new MessageParser(this);
        // Passthrough is only switched on here; with false the parser keeps whatever mode it
        // starts in.
        if (passthrough) serial.setPassthrough(true);
        this.listener = listener;
    }

    @Override
    public void onData(byte[] data) {
        if (!open)
            return;
        if (data == null) {
            AppLog.warn("FIFO Payload war NULL !");
        } else {
            serial.feed(data);
        }
    }

    @Override
    public void onWrite(byte[] value, int status) {
        if (!open)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (Arrays.equals(lastPayload, value)) {
                if (verbose)
                    AppLog.debug("onCharacteristicWrite FIFO, richtiges ECHO");
            } else {
                if (verbose)
                    AppLog.warn("onCharacteristicWrite FIFO, FALSCHES ECHO\nsoll: " + Arrays.toString(lastPayload) + new String(lastPayload) + "\nist:" + Arrays.toString(value) + new String(value));
            }
            // Sending continues on success. After a failed status the last packet is queued again,
            // which also restarts sending.
            chunkHandler.sendEmptyMessageDelayed(0, 5);
        } else {
            AppLog.warn("onCharacteristicWrite (FIFO) kein success: status " + status);
            retryHandler.sendEmptyMessageDelayed(0, 2);
        }
    }

    public void close() {
        open = false;
        chunkHandler.removeMessages(0);
    }

    @Override
    public void onMessage(char[] value) {
        listener.onMessage(value);
    }

    @Override
    public void onStatus(int what) {
        listener.onStatus(what);
    }

    /**
     * Resets parser, queue, error count and last payload, so nothing left from an earlier session
     * is sent or parsed after reopening.
     */
    public void open(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        serial.clear();
        queue.clear();
        errorCount = 0;
        lastPayload = null;
        open = true;
    }

    void enqueue(byte[] data) {
        if (!open) {
            AppLog.warn("SPP send, not open");
            return;
        }
        queue.add(data);
        chunkHandler.removeMessages(0);
        chunkHandler.sendEmptyMessageDelayed(0, 5);
        return;
    }

    /**
     * After six refused writeCharacteristic calls in a row the connection is dropped; a smaller
     * count retries the same packet after 2 ms, and any accepted call resets the count.
     */
    void writeChunk(byte[] payload) {
        if (!open)
            return;
        if (characteristic == null || gatt == null) {
            AppLog.warn("SerialPort kann nicht senden weil etwas NULL ist");
        } else {
            lastPayload = payload;
            characteristic.setValue(payload);
            if (!gatt.writeCharacteristic(characteristic)) {
                errorCount++;
                AppLog.warn("writeCharacteristic FIFO war kein success, errorcount " + errorCount);
                if (errorCount > 5) {
                    gatt.disconnect();
                } else {
                    retryHandler.sendEmptyMessageDelayed(0, 2);
                }
            } else {
                if (verbose)
                    AppLog.debug("writeCharacteristic FIFO success : " + new String(payload) + Arrays.toString(payload));
                errorCount = 0;
            }
        }
    }

}
