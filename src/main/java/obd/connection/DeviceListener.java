/*
 * Callbacks through which the connection side reports link status, the chosen vehicle, and
 * connect, ready and disconnect events.
 */
package obd.connection;

import app.car.model.CarObject;

/**
 * Listener zum Beobachten der Verbindung mit dem OBD2-Adapter.
 */
public interface DeviceListener {

    public enum ConnectionStatus {
        keine_verbindung, nur_bluetooth, verbunden_motor_an, verbunden_motor_aus
    }

    void onStatusChanged(ConnectionStatus ConnectionStatus);

    void onProtocolSelected(CarObject carObject);

    void onConnecting();

    void onReady();

    void onDisconnected();
}
