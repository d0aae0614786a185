/*
 * Wraps each OrientationListener in a SensorListener registered with SensorRegistry, which
 * forwards x as rotation and y as tilt. The map keeps each wrapper, so unregister can hand
 * SensorRegistry exactly the object it registered.
 */
package com.valdatia.trackdrive.tracking.location;

import com.valdatia.gservice.SensorListener;
import com.valdatia.gservice.SensorRegistry;

import java.util.HashMap;

/**
 * Liefert die Beschleunigung des Telefons (m/s², kalibriert) aus dem Beschleunigungssensor der App
 * (SensorRegistry): rotation laengs, tilt quer zum Telefon.
 */
public final class OrientationSensors {

	public interface OrientationListener {
		void onOrientation(double rotation, double tilt);
	}

	/**
	 * Keyed by the caller's listener, so one listener is registered at most once; a second
	 * register call is ignored.
	 */
	private static final HashMap<OrientationListener, SensorListener> registered =
			new HashMap<OrientationListener, SensorListener>();

	private OrientationSensors() {
	}

	public static void register(final OrientationListener listener) {
		// A null listener is ignored and nothing is registered.
		if (listener == null || registered.containsKey(listener)) return;
		SensorListener sensorListener = new SensorListener() {
			@Override
			public void onSensorValue(double x, double y) {
				listener.onOrientation(x, y);
			}
		};
		registered.put(listener, sensorListener);
		SensorRegistry.register(sensorListener);
	}

	public static void unregister(OrientationListener listener) {
		// For an unknown or already removed listener, remove returns null and SensorRegistry is
		// not called.
		SensorListener sensorListener = registered.remove(listener);
		if (sensorListener != null) SensorRegistry.unregister(sensorListener);
	}
}
