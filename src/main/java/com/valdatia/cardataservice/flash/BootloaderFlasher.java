/*
 * Drives a dongle through a bootloader flash over a serial connection, as a state machine keyed on
 * step. The constructor opens an OBD or dongle connection for the given address. The connection
 * then calls back onReady2 and onStatus, and each status byte is checked against what the current
 * step expects before the next command or firmware page is written. Pages go out one per
 * acknowledgement until the firmware is used up, then a GO command ends the run. Delays go through
 * two Handlers on the constructing thread, and results reach the caller through FlashCallback,
 * with abort reporting failure.
 */
package com.valdatia.cardataservice.flash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import serial.DeviceListener;
import serial.MacAddress;
import serial.SessionListener;
import app.bluetooth.obd.ObdConnection;
import app.bluetooth.stream.DongleConnection;

public class BootloaderFlasher implements SessionListener {
    /**
     * Each received byte in step 2 is compared with the next entry. It holds the same values as
     * bootSequence, so the dongle is expected to echo the sequence back byte for byte. echoIndex
     * is never reset, so one flasher handles one echo pass.
     */
    private static final int[] bootloaderEchoBytes = new int[]{34, 33, 98, 111, 111, 116, 108, 111, 97, 100, 101, 114, 34, 13};
    private static final byte[] bootSequence = new byte[]{34, 33, 98, 111, 111, 116, 108, 111, 97, 100, 101, 114, 34, 13};
    private static final byte[] kCommand = new byte[]{75, 66, 111, 111, 116, 108, 111, 97, 100, 101, 114};
    private static final byte[] resetCommand = new byte[]{97, 57, 49, 13};
    final FlashCallback listener;
    private final byte[] firmware;
    private int echoIndex = 0;
    /**
     * Current protocol state. It starts at 1, so the first ready callback takes case 1. abort sets
     * it to 0, which also makes later abort calls do nothing.
     */
    private int step = 1;
    /**
     * Runs sendBootSequence 500 ms after the connection is ready, which moves step from 1 to 2.
     */
    Handler sequenceHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            BootloaderFlasher.this.sendBootSequence();
        }
    };

    /**
     * Scheduled 100 ms after the GO command. It drops the connection and reports the flash as
     * finished with failed set to false, which is how a completed run is reported as successful.
     */
    Handler failHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            BootloaderFlasher.this.connection.onDisconnected();
            BootloaderFlasher.this.connection = null;
            BootloaderFlasher.this.listener.onFlashFinished(Boolean.FALSE);
        }
    };

    int bytesSent = 0;
    int totalBytes = 0;
    /**
     * One page frame: a leading byte 70, 272 data bytes and a trailing checksum, 1 + 272 + 1 =
     * 274.
     */
    byte[] packetBuffer = new byte[274];
    DeviceListener connection;

    /**
     * Starts the connection right away: isPrefixA picks ObdConnection, otherwise DongleConnection,
     * and onAddress hands it the address. totalBytes is fixed here from the firmware length and
     * drives all page and progress arithmetic.
     */
    public BootloaderFlasher(byte[] firmware, Context context, FlashCallback listener, MacAddress address) {

        this.listener = listener;
        this.firmware = firmware;
        this.totalBytes = firmware.length;
        boolean pro = address.isPrefixA();
        if (pro) {
            this.connection = new ObdConnection(context, this, false, true);
        } else {
            this.connection = new DongleConnection(context, this, false, true);
        }

        this.connection.onAddress(address);
    }

    /**
     * Called on protocol errors in onStatus and onReady2 and from FlashActivity's timeout. When
     * step is nonzero it sets step to 0, drops the connection and reports failed = TRUE. A second
     * call while step is 0 does nothing.
     */
    public void abort() {
        if (this.step != 0) {
            this.step = 0;
            this.connection.onDisconnected();
            this.connection = null;
            this.listener.onFlashFinished(Boolean.TRUE);
        }

    }

    @Override
    public void onMessage(char[] chars) {
    }

    @Override
    public void onReady2() {
        // Step 1 is the normal first ready event: report the start, then wait 500 ms so the dongle
        // can send its initial bytes before the boot sequence goes out. Step 0 writes resetCommand
        // and advances to 1. Any other step aborts.
        switch (this.step) {
            case 0:
                Log.d("test", "onBTconnected, schicke dongle in den reset");
                this.connection.onData(BootloaderFlasher.resetCommand);
                ++this.step;
                break;
            case 1:
                this.listener.onFlashStarted();
                this.sequenceHandler.sendEmptyMessageDelayed(0, 500L);
                Log.d("test", "onBTconnected, sollte jetzt im BL sein, lasse Dongle etwas Zeit um initial Chars zu senden");
                break;
            default:
                Log.e("test", "onBTconnected, im falschen step!");
                this.abort();
        }

    }

    // Sends the next page ('F', 272 data bytes padded with zeros, checksum); returns true when all bytes are sent.
    boolean sendNextPage() {
        // Once bytesSent reaches or passes totalBytes, the caller moves on to the GO step.
        if (this.bytesSent >= this.totalBytes) {
            return true;
        } else {
            // Worked example with 600 bytes: the first page carries bytes 0-271 and the second
            // carries 272-543. The third carries 56 bytes plus 216 zero pads, and bytesSent ends
            // at 816, so the next call returns true.
            long bytesLeft = this.totalBytes - this.bytesSent;
            Log.w("test", "progress: bytes left " + bytesLeft);
            // The checksum starts at the leading byte's value and adds each firmware byte,
            // wrapping within a byte. Padding zeros add nothing.
            byte checksum = 70;
            this.packetBuffer[0] = 70;

            for (int index = 0; index < 272; ++index) {
                if (index >= bytesLeft) {
                    this.packetBuffer[index + 1] = 0;
                } else {
                    checksum = (byte) (checksum + this.firmware[this.bytesSent + index]);
                    this.packetBuffer[index + 1] = this.firmware[this.bytesSent + index];
                }
            }

            // Advances by a full page even on the last, short page, so bytesSent can exceed
            // totalBytes and the progress ratio can pass 1.0 (816 / 600 = 1.36 in the example
            // above). The same packetBuffer is overwritten for every page.
            this.bytesSent += 272;
            this.packetBuffer[273] = checksum;
            this.connection.onData(this.packetBuffer);
            return false;
        }
    }

    /**
     * Writes the boot sequence and moves to step 2, where the echo is checked.
     */
    void sendBootSequence() {
        Log.d("test", "schicke sequenz zum flashen");
        this.connection.onData(bootSequence);
        ++this.step;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStatus(int status) {
        Log.v("test", "msg: " + (char) status + " / " + status);
        // Steps 0 and 1 ignore incoming bytes. In step 2, every byte other than 13 must match the
        // next echo entry: a match just returns and a mismatch aborts. Byte 13 sends command 67
        // and moves to step 3. Step 3 needs 65 and answers with kCommand. In step 4, each 65
        // acknowledges a page and triggers the next one.
        switch (this.step) {
            case 0:
            case 1:
                return;
            case 2:
                if (status == 13) {
                    Log.i("test", "schicke C");
                    this.connection.handleCommand(67);
                } else if (status == bootloaderEchoBytes[this.echoIndex++]) {
                    Log.i("test", "echo: " + (char) status);
                    return;
                } else {
                    Log.e("test", "echo: " + (char) status);
                    this.abort();
                    return;
                }

                ++this.step;
                break;
            case 3:
                if (status == 65) {
                    Log.i("test", "schicke K");
                    this.connection.onData(kCommand);
                } else {
                    Log.e("test", "case 3 kein A " + (char) status + " / " + status);
                    this.abort();
                    return;
                }

                ++this.step;
                break;
            // When sendNextPage returns true, step becomes 5 and GO (71) is sent. failHandler then
            // ends the run 100 ms later without waiting for a reply.
            case 4:
                if (status == 65) {
                    if (this.sendNextPage()) {
                        ++this.step;
                        Log.i("test", "alle pages fertig, sende GO");
                        this.connection.handleCommand(71);
                        this.failHandler.sendEmptyMessageDelayed(0, 100L);
                    } else {
                        Log.i("test", "schicke Page");
                        // Reported only after a page goes out. The ratio can exceed 1 on the last
                        // page.
                        this.listener.onFlashProgress((float) this.bytesSent / (float) this.totalBytes);
                    }
                } else {
                    Log.e("test", "case 4 kein A " + status);
                    this.abort();
                }
                break;
            // Step 5 only logs a 65 reply. The outcome is left to failHandler.
            case 5:
                if (status != 65) {
                    return;
                }

                Log.i("test", "dongle sagt A auf GO");
                break;
            default:
                Log.e("test", "falsch " + status);
                this.abort();
        }

    }

    @Override
    public void onStop() {
    }

    /**
     * Implemented by FlashActivity. failed is TRUE when it comes from abort and FALSE when it
     * comes from failHandler.
     */
    public interface FlashCallback {
        void onFlashStarted();

        void onFlashFinished(Boolean failed);

        void onFlashProgress(float progress);
    }
}
