/*
 * Keeps a static list of listeners and one shared SensorEventListener. register starts the
 * accelerometer when the first listener arrives, and unregister stops it when the last one leaves.
 * Each event is corrected with the calibration preferences, which are read fresh per event, and
 * then delivered to every listener in a copy of the list.
 */
package com.valdatia.gservice;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

import app.lifecycle.AppBase;
import app.prefs.Prefs.GservicePrefs;

/**
 * The one accelerometer hub of the app. The sensor is listened to while at least one listener is
 * registered; each reading goes to every listener with GservicePrefs.calibLong added to x and
 * GservicePrefs.calibCross added to y (Kalib sets both to 0 before it measures them).
 */
public final class SensorRegistry {

    private static final ArrayList<SensorListener> listeners = new ArrayList<SensorListener>();

    private static final SensorEventListener accelerometer = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Calibration is read on every event, so a new offset applies from the next reading
            // without registering again. Example: raw x 1.5 with calibLong -0.5 gives 1.0.
            double x = event.values[0] + GservicePrefs.calibLong.getValue();
            double y = event.values[1] + GservicePrefs.calibCross.getValue();
            // Iterating over a copy lets a listener unregister itself, or register another, inside
            // its callback without a ConcurrentModificationException.
            for (SensorListener listener : new ArrayList<SensorListener>(listeners))
                listener.onSensorValue(x, y);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorRegistry() {
    }

    public static void register(SensorListener listener) {
        // Null and duplicate listeners are ignored, so registering twice still needs only one
        // unregister.
        if (listener == null || listeners.contains(listener))
            return;
        listeners.add(listener);
        // Only the first listener starts the sensor, and later ones join the running stream. On a
        // device without an accelerometer the listener is still kept but never called.
        if (listeners.size() == 1) {
            SensorManager manager = sensorManager();
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null)
                manager.registerListener(accelerometer, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public static void unregister(SensorListener listener) {
        // remove returns false for an unknown listener, so a stray unregister never stops the
        // sensor for the others.
        if (listeners.remove(listener) && listeners.isEmpty())
            sensorManager().unregisterListener(accelerometer);
    }

    private static SensorManager sensorManager() {
        // Looked up from the application context on every call rather than cached.
        return (SensorManager) AppBase.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }
}
