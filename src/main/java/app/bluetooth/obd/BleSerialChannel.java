/*
 * Sends byte payloads to a BLE characteristic in small packets and passes received bytes through a
 * LineParser whose message and status callbacks are forwarded to the listener. enqueue splits data
 * into chunks of at most 20 bytes, chunkHandler writes one packet at a time, and onWriteResult
 * either moves on to the next packet or re-enqueues the last one through retryHandler. The channel
 * is open as soon as it is constructed and stays open until close; after that, feed,
 * onWriteResult, enqueue and writeChunk return without doing anything.
 */
package app.bluetooth.obd;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;

import app.ui.logging.AppLog;
import serial.LineParser;
import serial.MessageParser;

public class BleSerialChannel implements MessageParser.Listener {
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    byte[] lastPayload = null;
    int errorCount = 0;
    boolean verbose = false;
    boolean open = false;
    /**
     * Both handlers use the no-argument Handler constructor, so they run on the looper of the
     * thread that creates this object, and that thread must have one.
     */
    Handler chunkHandler = new Handler() {
        public void handleMessage(Message message) {
            if (queue.hasChunks()) {
                writeChunk(queue.pollPacket());
            }
        }
    };
    /**
     * Puts the last written packet back on the queue; enqueue appends it, so it goes out after any
     * chunks still waiting.
     */
    Handler retryHandler = new Handler() {
        public void handleMessage(Message message) {
            enqueue(lastPayload);
        }
    };
    final ChunkQueue queue;
    LineParser fifo;
    MessageParser.Listener listener;

    public BleSerialChannel(BluetoothGatt gatt, MessageParser.Listener listener, BluetoothGattCharacteristic fifo, BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
        this.gatt = gatt;
        // ChunkQueue may join two short chunks into one packet, which still fits in these 20
        // bytes.
        queue = new ChunkQueue(20);
        this.fifo = new LineParser(this);
        this.listener = listener;
        this.fifo.clear();
        queue.clear();
        errorCount = 0;
        lastPayload = null;
        open = true;
    }

    public void close() {
        open = false;
        chunkHandler.removeMessages(0);
    }


    /**
     * Each complete message parsed from these bytes comes back through onMessage or onStatus below
     * and goes on to the listener.
     */
    public void feed(byte[] data) {
        if (!open)
            return;
        if (data == null) {
            AppLog.warn("FIFO Payload war NULL !");
        } else
            fifo.feed(data);
    }


    public void onWriteResult(byte[] value, int status) {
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
            // The following packet is sent only after a successful write. On failure the packet
            // is re-enqueued through the retry handler, which also resumes the queue.
            chunkHandler.sendEmptyMessageDelayed(0, 5);
        } else {
            AppLog.warn("onCharacteristicWrite (FIFO) kein success: status " + status);
            retryHandler.sendEmptyMessageDelayed(0, 2);
        }
    }

    @Override
    public void onStatus(int what) {
        listener.onStatus(what);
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
     * Keeps the packet in lastPayload for the echo check and for a retry. A refused
     * writeCharacteristic counts as an error: after six refusals in a row (errorCount reaching 6)
     * the GATT connection is dropped, before that the same packet is retried after 2 ms. An
     * accepted call resets the count.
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


    @Override
    public void onMessage(char[] value) {
        listener.onMessage(value);
    }
}
