package obd.connection;

import app.car.BtPacket;

/**
 * Receives the link's packets: single-value updates, sent at once, and combined snapshots.
 */
public interface ObdCallback {

    void onUpdate(BtPacket packet);

    void onSnapshot(BtPacket packet);
}
