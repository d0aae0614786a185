package obd.connection;

import android.app.Activity;
import android.content.Intent;

import app.car.model.CarObject;

/**
 * Schnittstelle zur Verwaltung der Adapter-Verbindung.
 */
public interface ConnectionController {

    /**
     * Single-method action without arguments or result.
     */
    public interface ActionCallback {
        void execute();
    }

    void init();
    boolean isSupported();

    CarObject findProtocol(String filename);
    boolean isRunning();
    boolean isLocked();
    boolean isInitialized();
    /**
     * Same status type that listeners receive through onStatusChanged.
     */
    DeviceListener.ConnectionStatus getState();
    void connectDevice();

    void setProtocol(CarObject protocol);

    /**
     * The car the user chose or edited becomes the current one; while the dongle waits for the
     * user to identify the car, this finishes the identification (setProtocol).
     */
    void setCurrentCar(CarObject car);

    void disconnect();
    void close();
    CarObject getActiveProtocol();

    void startPermissionRequest(Intent intent, Activity a);
    boolean onPermissionResult(ObdCallback listener, int[] codes, int[] extras);
    /**
     * Like onPermissionResult, which places the order with strict false; here the caller sets strict.
     */
    boolean onPermissionResultWithFlag(ObdCallback listener, int[] commands, int[] pids, boolean strict);

    void onActivityResult(Intent data, Activity a);
    void addListener(DeviceListener listener);
    void removeListener(DeviceListener listener);

    /**
     * The active vehicle, as getActiveProtocol.
     */
    default CarObject getCar() {
        return getActiveProtocol();
    }

    default CarObject getCurrentCar() {
        return getActiveProtocol();
    }

    default CarObject getVehicle() {
        return getActiveProtocol();
    }

    default CarObject initModules() {
        return getActiveProtocol();
    }

    /**
     * A screen that talks to the adapter itself (flashing, database update, archive) opens: the
     * app link then takes no orders and does not reconnect until onScreenClosed.
     */
    void onScreenOpened();
    void onScreenClosed();

    /**
     * Called by screens that keep using the link, for example before a new order.
     */
    void keepAlive();

    /**
     * Whether the app is in the background, where the link is dropped.
     */
    boolean isBackground();
}
