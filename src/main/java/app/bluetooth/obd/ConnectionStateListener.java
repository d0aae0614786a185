/*
 * Adds connect, disconnecting and disconnect-with-reason callbacks to MessageParser.Listener.
 */
package app.bluetooth.obd;

import serial.MessageParser;

public interface ConnectionStateListener extends MessageParser.Listener {
    void onDisconnected(int reason);
    void onConnected();
    void onDisconnecting();
}
