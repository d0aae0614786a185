/*
 * The callback type for SensorRegistry: an implementation registered there receives every
 * corrected accelerometer reading.
 */
package com.valdatia.gservice;

/**
 * Receives the phone's accelerometer on the main thread: x and y are the sensor's first two axes
 * (SensorEvent.values[0] and [1]), both in m/s² with the calibration offsets applied.
 */
public interface SensorListener {
    void onSensorValue(double x, double y);
}
