/*
 * Static helpers for test-drive arithmetic and number display: a distance projection from two
 * samples, decimal formatting, and maxima over arrays. No state is kept, so each call stands
 * alone.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

import java.text.DecimalFormat;

public class CalcUtils {

  /**
   * @param btPacket   earlier point
   * @param btPacket2  later point
   * @param distanceM  distance covered so far in m
   * @return projected distance at btPacket2 in m, or -1003 if a point is invalid
   */
  public static double projectedDistance(BtPacket btPacket, BtPacket btPacket2, double distanceM) {
    if (btPacket.getTimestamp() <= 0) {
      return -1003.0;
    }
    if (btPacket2.getTimestamp() <= 0) {
      return -1003.0;
    }
    if (btPacket.getSpeedKmh() <= 0) {
      return -1003.0;
    }
    if (btPacket2.getSpeedKmh() <= 0) {
      return -1003.0;
    }
    // Timestamps are in ms, so samples 1500 ms apart give dt = 1.5 s. Only the later speed is
    // used: 72 km/h / 3.6 = 20 m/s, and with 30 m already covered the result is 20 * 1.5 + 30 = 60
    // m.
    double dt = (btPacket2.getTimestamp() - btPacket.getTimestamp()) / 1000.0;
    double vm = btPacket2.getSpeedKmh() / 3.6;
    return (vm * dt) + distanceM;
  }

  public static String formatDecimalDot(double value, String pattern) {
    DecimalFormat df = new DecimalFormat(pattern);
    // Every comma the locale puts in becomes a dot, whether it is a decimal or a grouping
    // separator.
    return df.format(value).replace(',', '.');
  }

  public static String formatNumber(double value, String pattern) {
    DecimalFormat df = new DecimalFormat(pattern);
    return df.format(value);
  }
  
  public static double maxAbs(double[] vaues) {
    // Starting from 0 means an empty array returns 0.
    double max = 0;
    for (int i = 0; i < vaues.length; i++) {
      if (Math.abs(vaues[i]) > max) {
        max = Math.abs(vaues[i]);
      }
    }
    return max;
  }

  public static int maxInt(int[] values) {
    // Starting from 0 means an empty array, or one where every value is negative, returns 0.
    int max = 0;
    for (int i = 0; i < values.length; i++) {
      if (values[i] > max) {
        max = values[i];
      }
    }
    return max;
  }
}
