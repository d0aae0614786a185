package obd.connection;

import app.car.BtPacket;

/**
 * Receives the packet when it is attached and again when it is detached.
 */
public interface ObdCallback {

    void onAttached(BtPacket packet);

    void onDetached(BtPacket packet);
}
