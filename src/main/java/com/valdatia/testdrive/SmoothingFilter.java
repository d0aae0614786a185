package com.valdatia.testdrive;

import app.car.BtPacket;

/**
 * Three-point moving average of speed. The output lags one sample and carries the middle point's
 * timestamp.
 */
public class SmoothingFilter {
  private BtPacket[] window;

  public SmoothingFilter() {
    // Create a buffer for three values
    window = new BtPacket[3];
  }

  /**
   * Returns a point with the speed averaged over the last three values.
   */
  public BtPacket smooth(BtPacket value) {
    // Shift values
    window[0] = window[1];
    window[1] = window[2];
    window[2] = value;
    // Did we have already a value?
    if (window[0] == null) {
      // The first two calls return a placeholder with -1000 values.
      return ResultFactory.create(value.getTimestamp(), -1000f, -1000f, -1000f, -1000f, -1000f, 3);
    }
    // Yes, we can now calculate the average
    float avgspeed = (float) ((window[0].getSpeedKmh() + window[1].getSpeedKmh() + window[2].getSpeedKmh()) / 3.0);
    // Only rpm and speed are real; the other values are -1000.
    return ResultFactory.create(window[1].getTimestamp(), window[1].getRpm(), avgspeed, -1000f, -1000f, -1000f, 1);
  }
}
