/*
 * Tracks two states and fans each change out to its own listeners: a GPS state from
 * LocationManager, and a device state from the ConnectionController that AppBase.getCallbacks
 * returns. start subscribes to both sources and stop drops both subscriptions; the started flag
 * makes a repeated call to either one do nothing. Each add method hands the new listener the
 * current state at once, so a screen added mid-session needs no separate query. Notifications loop
 * over a copy of the list, so a listener may add or remove listeners inside its callback.
 */
package app.car.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import obd.connection.ConnectionController;
import obd.connection.DeviceListener;

/**
 * Reports the GPS state and the device state while the app is in the foreground. AppBase starts
 * it on foreground and stops it on background. New listeners get the last state at once.
 */
public class DataStore {

    /**
     * GPS states: 1 starting, 2 searching, 3 position found, 4 GPS switched off.
     */
    public interface Listener {
        void onLocationStateChanged(int state);
    }

    /**
     * Device states: 1 no vehicle link, 2 vehicle linked with the engine off, 3 engine running.
     */
    public interface DataListener {
        void onDeviceState(int status);
    }

    /**
     * Option changes, given as option number and new value.
     */
    public interface OptionListener {
        void onOptionChanged(int option, boolean value);
    }

    private final Context context;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final ArrayList<DataListener> dataListeners = new ArrayList<>();
    private final ArrayList<OptionListener> optionListeners = new ArrayList<>();

    /**
     * Both states start at 1, so a listener added before start is told starting and no vehicle
     * link.
     */
    private int locationState = 1;
    private int deviceState = 1;
    private boolean started = false;
    /**
     * Kept from start to stop, so stop removes linkListener from the same controller it was added
     * to.
     */
    private ConnectionController linkSource;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every fix sets 3 and notifies again, so with updates every 1000 ms listeners hear 3
            // repeatedly, not only on a change.
            setLocationState(3);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            setLocationState(2);
        }

        @Override
        public void onProviderDisabled(String provider) {
            setLocationState(4);
        }
    };

    private final DeviceListener linkListener = new DeviceListener() {
        @Override
        public void onStatusChanged(ConnectionStatus status) {
            // verbunden_motor_an maps to 3, verbunden_motor_aus to 2, and every other status to 1.
            switch (status) {
                case verbunden_motor_an:
                    setDeviceState(3);
                    break;
                case verbunden_motor_aus:
                    setDeviceState(2);
                    break;
                default:
                    setDeviceState(1);
                    break;
            }
        }

        @Override
        public void onProtocolSelected(CarObject carObject) {
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onDisconnected() {
        }
    };

    public DataStore(Context context) {
        // The application context outlives any Activity, so holding it keeps no screen alive. The
        // fallback covers a getApplicationContext that returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void start() {
        if (started)
            return;
        started = true;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                // Set from the provider's enabled flag before any fix arrives, so listeners see 2
                // or 4 at once.
                setLocationState(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 2 : 4);
                // Requests updates every 1000 ms with no minimum distance, delivered on the main
                // looper, so the callbacks run on the UI thread whatever thread called start.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission or no GPS provider: the state stays as it is
            }
        }

        // A null controller skips the device link, and deviceState keeps its last value.
        linkSource = AppBase.getCallbacks();
        if (linkSource != null) {
            linkSource.addListener(linkListener);
            // Runs the controller's current status through the same mapping, so the device state
            // is right before the first change event.
            linkListener.onStatusChanged(linkSource.getState());
        }
    }

    public void stop() {
        if (!started)
            return;
        started = false;

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
            lm.removeUpdates(gpsListener);
        // Only the GPS state is reset and announced; deviceState keeps its last code, which a
        // listener added after stop still receives.
        setLocationState(1);

        if (linkSource != null) {
            linkSource.removeListener(linkListener);
            linkSource = null;
        }
    }

    private void setLocationState(int state) {
        locationState = state;
        for (Listener l : new ArrayList<>(listeners))
            l.onLocationStateChanged(state);
    }

    private void setDeviceState(int state) {
        deviceState = state;
        for (DataListener l : new ArrayList<>(dataListeners))
            l.onDeviceState(state);
    }

    public void addListener(Listener listener) {
        // Null and already present listeners are ignored, so a second add neither doubles
        // callbacks nor repeats the initial one.
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(listener);
        listener.onLocationStateChanged(locationState);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void addDataListener(DataListener listener) {
        if (listener == null || dataListeners.contains(listener))
            return;
        dataListeners.add(listener);
        listener.onDeviceState(deviceState);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void register(OptionListener listener) {
        if (listener != null && !optionListeners.contains(listener))
            optionListeners.add(listener);
    }

    public void unregister(OptionListener listener) {
        optionListeners.remove(listener);
    }
}
