/*
 * Background thread that opens an RFCOMM link to one device address and reads from it until the
 * link ends, reporting each step to the handler supplied by the connection. run waits for the
 * adapter to be on, looks up the device and retries socket connects. It then opens the streams,
 * posts started, and calls the subclass hooks: onStreamOpen once, then onCharRead for each byte.
 * cancel, called from another thread, stops the loops and closes the streams; closeStreams posts
 * the stop message that ends the session on the handler side.
 */
package app.bluetooth.stream;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public abstract class ConnectThread extends Thread {
    /**
     * cancel clears running from another thread, and the connect and read loops poll it; connected
     * tells cancel whether there are streams to close.
     */
    private volatile boolean running = true;
    private volatile boolean connected = false;
    private final BluetoothAdapter adapter;
    protected final Handler handler;
    private BluetoothSocket socket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private BufferedOutputStream bufferedOutput = null;
    private BufferedInputStream bufferedInput = null;
    private volatile BluetoothDevice remoteDevice = null;
    final String address;

    /**
     * Closes the buffered streams, the raw streams and the socket in that order, nulling each one
     * even if closing it fails. It ends by posting state 7 and the stop message 4, which
     * BaseConnection needs to return to idle; if closing the socket throws, error 10 is posted
     * instead. It is synchronized with the stream setup in run, so it cannot close streams halfway
     * through that setup.
     */
    private synchronized void closeStreams() {
        if (bufferedOutput != null) {
            try {
                bufferedOutput.close();
            } catch (IOException ex) {
            } finally {
                bufferedOutput = null;
            }
        }

        if (bufferedInput != null) {
            try {
                bufferedInput.close();
            } catch (IOException ex) {
            } finally {
                bufferedInput = null;
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            } finally {
                outputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
            } finally {
                inputStream = null;
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                handler.obtainMessage(2, 10, 0).sendToTarget();
                return;
            } finally {
                socket = null;
            }
        }
        handler.obtainMessage(1, 7, 0).sendToTarget();
        handler.obtainMessage(4).sendToTarget();
    }

    public ConnectThread(BluetoothAdapter bluetoothAdapter, Handler handler, String str) {
        this.adapter = bluetoothAdapter;
        this.handler = handler;
        this.address = str;
    }

    /**
     * Before the socket is connected, only the flag is cleared; the loops in run see it and call
     * closeStreams themselves.
     */
    public void cancel() {
        running = false;
        if (connected) {
            closeStreams();
        }
    }

    public synchronized BluetoothDevice getDevice() {
        return remoteDevice;
    }

    protected abstract void onCharRead(char c);

    /**
     * Writes one byte straight to the socket stream without buffering; the return value is always
     * false.
     */
    protected boolean writeByte(int b) throws IOException {
        if (outputStream == null) {
            throw new IOException("no stream available");
        }

        outputStream.write(b);
        return false;
    }

    /**
     * Writes to the raw socket stream; bufferedOutput is set only after both raw streams, so it
     * shows that the streams are open.
     */
    protected boolean writeBytes(byte[] bytes) throws IOException {
        if (bufferedOutput == null) {
            throw new IOException("no stream available");
        }
        outputStream.write(bytes);
        return false;
    }

    protected abstract void onStreamOpen() throws IOException;

    // messages to the handler: 1 state change, 2 error, 3 started, 4 stopped
    @Override
    public void run() {
        Message message;

        // Progress goes out as what 1, with arg1 rising from 0 to 7 as the steps below complete;
        // errors use what 2.
        handler.obtainMessage(1, 0, 0).sendToTarget();

        while (true) {
            // Bluetooth must be on; otherwise the loop waits in 100 ms steps, asking the adapter
            // to enable itself when it is off, and gives up with error 10 only if that request
            // fails.
            if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                handler.obtainMessage(1, 1, 0).sendToTarget();
                BluetoothDevice device = adapter.getRemoteDevice(address);
                if (device == null) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }
                    message = handler.obtainMessage(2, 11, 0);
                    break;
                }
                remoteDevice = device;
                while (true) {
                    if (running) {
                        handler.obtainMessage(1, 2, 0).sendToTarget();
                        try {
                            // An insecure RFCOMM socket on channel 1 is created through
                            // reflection. An exception thrown inside that method ends the thread
                            // with error 12; any other failure ends it with error 10.
                            this.socket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(device, 1);
                        } catch (InvocationTargetException e) {
                            handler.obtainMessage(2, 12, 0).sendToTarget();
                            closeStreams();
                            return;
                        } catch (Exception e) {
                            break;
                        }
                        try {
                            handler.obtainMessage(1, 3, 0).sendToTarget();
                            // A failed connect closes the socket, reports error 7 with the
                            // exception and retries with a new socket while running; the two busy
                            // messages add a 3 s pause first.
                            socket.connect();
                            connected = true;
                        } catch (IOException e) {
                            try {
                                socket.close();
                            } catch (IOException ex) {
                                break;
                            }
                            handler.obtainMessage(2, 7, 0, e).sendToTarget();
                            // give a busy device some time before the next attempt
                            if ("Unable to start Service Discovery".equals(e.getMessage())
                                    || "Device or resource busy".equals(e.getMessage())) {
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException ex) {
                                }
                            }
                            continue;
                        } catch (NullPointerException e) {
                            break;
                        }
                    }
                    if (!connected) {
                        closeStreams();
                        return;
                    }
                    // Stream setup holds the lock that closeStreams and getDevice use, and checks
                    // running again, so a cancel that has already come in takes effect before any
                    // stream exists.
                    synchronized (this) {
                        if (!running) {
                            closeStreams();
                            return;
                        }
                        handler.obtainMessage(1, 4, 0).sendToTarget();
                        try {
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                        } catch (IOException e) {
                            Message err1 = handler.obtainMessage(2, 12, 0);
                            err1.sendToTarget();
                            closeStreams();
                            return;
                        }
                        bufferedOutput = new BufferedOutputStream(outputStream, 128);
                        bufferedInput = new BufferedInputStream(inputStream, 1024);
                    }
                    if (!running) {
                        closeStreams();
                        return;
                    }
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e) {
                        closeStreams();
                        return;
                    }
                    // Started (3) is posted before onStreamOpen runs. After that, bytes are read
                    // one at a time and handed to onCharRead until end of stream, an IOException
                    // or cancel.
                    handler.obtainMessage(1, 5, 0).sendToTarget();
                    handler.obtainMessage(3).sendToTarget();
                    try {
                        onStreamOpen();
                        while (running) {
                            int charRead = bufferedInput.read();
                            if (charRead < 0) {
                                break;
                            } else
                                onCharRead((char) charRead);
                        }
                    } catch (IOException e) {
                        handler.obtainMessage(1, 6, 0).sendToTarget();
                    } catch (NullPointerException e) {
                    }

                    // When cancel stopped the thread, it has already closed the streams and posted
                    // stop, so closing again is skipped.
                    if (running) {
                        closeStreams();
                    }
                    return;
                }
            } else {
                if (!running) {
                    closeStreams();
                    return;
                }
                if (adapter.getState() != BluetoothAdapter.STATE_OFF || adapter.enable()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
            }
            message = handler.obtainMessage(2, 10, 0);
            break;
        }

        message.sendToTarget();
        closeStreams();
    }
}
