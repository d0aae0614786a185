/*
 * Keeps the ordered BtPacket samples of one run and a running distance in metres. Appending
 * updates that distance from the last pair; inserting anywhere else recomputes it through
 * getDistances. Distance follows the trapezoid rule: the mean of two speeds times the time between
 * them. A pair with a non-positive timestamp or speed adds nothing. The averages leave negative
 * values out of both sum and count. The max-point lookups start from an empty packet from
 * ResultFactory.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

import java.util.ArrayList;

public final class MeasurementSeries {
  private ArrayList<BtPacket> points;

  /**
   * Total distance in m. clear() empties the points but leaves this value as it is.
   */
  private double distance = 0.0d;

  public MeasurementSeries() {
    points = new ArrayList<BtPacket>();
  }

  public void add(BtPacket p) {
    insert(p, points.size());
  }

  public void insert(BtPacket aPoint, int aIndex) {

    // Any index other than size() puts the point at the front, not at aIndex. For example,
    // insert(p, 1) on three points gives p followed by the old three, and the distance is rebuilt
    // over every pair.
    if (aIndex != points.size()) {
      // Put the point in front and recalculate the whole distance
      ArrayList<BtPacket> aDataOld = (ArrayList<BtPacket>) points.clone();
      points = new ArrayList<BtPacket>();
      points.add(aPoint);
      for (BtPacket element : aDataOld) {
        points.add(element);
      }
      double[] distances = getDistances();
      // getDistances always returns at least its leading 0.0, so the last entry exists and holds
      // the total.
      distance = distances[distances.length - 1];
    } else {
      // calculate distance
      points.add(aPoint);

      // Did we have points ?
      if (points.size() - 2 < 0) {
        return;
      }
      // Invalid time ?
      if (points.get(points.size() - 2).getTimestamp() <= 0) {
        return;
      }
      if (aPoint.getTimestamp() <= 0) {
        return;
      }
      // Invalid speed ?
      if (points.get(points.size() - 2).getSpeedKmh() <= 0) {
        return;
      }
      if (aPoint.getSpeedKmh() <= 0) {
        return;
      }
      double time = (aPoint.getTimestamp() - points.get(points.size() - 2).getTimestamp()) / 1000.0d;
      // Example: samples 1000 ms apart at 36 and 72 km/h give (10 + 20) / 2 = 15 m/s, so 15 m is
      // added.
      double speed = (points.get(points.size() - 2).getSpeedKmh() / 3.6d + aPoint.getSpeedKmh() / 3.6d) / 2;
      distance = distance + speed * time;
    }
  }

  public void clear() {
    points.clear();
  }

  public double getDistance() {
    return distance;
  }

  public double getAverageTorque() {
    double sum = 0;
    // The divisor starts at the full count and drops once per negative value, so negatives are
    // excluded entirely. Zeros are still counted. For example, torques 100, -1 and 200 give 300 /
    // 2 = 150.
    double num = points.size();
    for (BtPacket point : points) {
      if (point.getTorque() < 0) {
        num--;
      } else {
        sum += point.getTorque();
      }
    }
    // A zero sum returns the -1000 marker. That covers an empty list, all-negative values and
    // all-zero values, and it also avoids dividing by a count of 0.
    if (sum == 0) {
      return -1000.0;
    }
    return sum / num;
  }

  /**
   * Durchschnittliche Geschwindigkeit in km/h.
   */
  public double getAverageSpeed() {
    // Same rules as getAverageTorque, applied to getSpeedKmh.
    double sum = 0;
    double num = points.size();
    for (BtPacket point : points) {
      if (point.getSpeedKmh() < 0) {
        num--;
      } else {
        sum += point.getSpeedKmh();
      }
    }
    if (sum == 0) {
      return -1000.0;
    }
    return sum / num;
  }

  public double getAveragePower() {
    double sum = 0;
    double num = points.size();
    for (BtPacket point : points) {
      if (point.getPowerKw() < 0) {
        num--;
      } else {
        sum += point.getPowerKw();
      }
    }
    if (sum == 0) {
      return -1000.0;
    }
    return sum / num;
  }

  public double getAverageRpm() {
    double sum = 0;
    double num = points.size();
    for (BtPacket point : points) {
      if (point.getRpm() < 0) {
        num--;
      } else {
        sum += point.getRpm();
      }
    }
    if (sum == 0) {
      return -1000.0;
    }
    return sum / num;
  }

  public long getStartTime() {
    // ArrayList.get(0) throws IndexOutOfBoundsException on an empty series; the same applies to
    // getEndTime.
    return points.get(0).getTimestamp();
  }

  public long getEndTime() {
    return points.get(points.size() - 1).getTimestamp();
  }

  public BtPacket getMaxTorquePoint() {
    // The initial candidate is an empty packet from ResultFactory.createEmpty(9). A sample must
    // strictly exceed its torque to replace it, and if none does, that empty packet is returned.
    // The other max lookups follow the same scheme.
    BtPacket maxTorquePoint = ResultFactory.createEmpty(9);
    for (int i = 0; i < points.size(); i++) {
      if (points.get(i).getTorque() < 0) {
        continue;
      }
      if (points.get(i).getTorque() > maxTorquePoint.getTorque()) {
        maxTorquePoint = points.get(i);
      }
    }
    return maxTorquePoint;
  }

  public BtPacket getMaxSpeedPoint() {
    BtPacket maxSpeedPoint = ResultFactory.createEmpty(9);
    for (int i = 0; i < points.size(); i++) {
      if (points.get(i).getSpeedKmh() < 0) {
        continue;
      }
      if (points.get(i).getSpeedKmh() > maxSpeedPoint.getSpeedKmh()) {
        maxSpeedPoint = points.get(i);
      }
    }
    return maxSpeedPoint;
  }

  public BtPacket getMaxPowerPoint() {
    BtPacket maxPowerPoint = ResultFactory.createEmpty(9);
    for (int i = 0; i < points.size(); i++) {
      if (points.get(i).getPowerKw() < 0) {
        continue;
      }
      if (points.get(i).getPowerKw() > maxPowerPoint.getPowerKw()) {
        maxPowerPoint = points.get(i);
      }
    }
    return maxPowerPoint;
  }

  public BtPacket getMaxRpmPoint() {
    BtPacket maxRpmPoint;
    maxRpmPoint = ResultFactory.createEmpty(9);
    for (int i = 0; i < points.size(); i++) {
      if (points.get(i).getRpm() < 0) {
        continue;
      }
      if (points.get(i).getRpm() > maxRpmPoint.getRpm()) {
        maxRpmPoint = points.get(i);
      }
    }
    return maxRpmPoint;
  }

  public BtPacket getPoint(int index) {
    // Indexes past the end clamp to the last point. A negative index goes straight to get and
    // throws.
    if (index < points.size()) {
      return points.get(index);
    } else {
      return points.get(points.size() - 1);
    }
  }

  public int size() {
    return points.size();
  }

  /**
   * In km/h
   */
  public double[] getSpeeds() {
    double[] result = new double[points.size()];
    int i = 0;
    for (BtPacket element : points) {
      result[i] = element.getSpeedKmh();
      i++;
    }
    return result;
  }

  public double[] getRpms() {
    double[] result = new double[points.size()];
    int i = 0;
    for (BtPacket element : points) {
      result[i] = element.getRpm();
      i++;
    }
    return result;
  }

  /**
   * In m
   */
  public double[] getDistances() {
    ArrayList<Double> distances = new ArrayList<Double>();
    double sum = 0;
    distances.add(0.0d);
    // An entry is added for every pair, even a skipped one, so the array length matches
    // points.size(). For an empty series the length is 1, unlike getSpeeds and getTimes, which
    // return length 0.
    for (int i = 1; i < points.size(); i++) {
      if (points.get(i - 1).getTimestamp() <= 0) {
        // Invalid time
      } else if (points.get(i).getTimestamp() <= 0) {
        // Invalid time
      } else if (points.get(i - 1).getSpeedKmh() <= 0) {
        // Invalid speed
      } else if (points.get(i).getSpeedKmh() <= 0) {
        // Invalid speed
      } else {
        // The time that has passed (in seconds)
        double time = (points.get(i).getTimestamp() - points.get(i - 1).getTimestamp()) / 1000d;
        // The average speed
        double speed = (points.get(i - 1).getSpeedKmh() / 3.6d + points.get(i).getSpeedKmh() / 3.6d) / 2;

        // The distance
        sum += speed * time;
      }
      distances.add(sum);
    }

    // Unboxes the Double list into a primitive array.
    Double[] result2 = distances.toArray(new Double[distances.size()]);
    double[] result = new double[result2.length];
    for (int i = 0; i < result2.length; i++) {
      result[i] = result2[i];
    }
    return result;
  }

  /**
   * Relative to first point. In ms.
   */
  public int[] getTimes() {
    int[] result = new int[points.size()];
    int i = 0;
    for (BtPacket element : points) {
      // Each entry is the offset from the first point's timestamp, narrowed to int.
      result[i] = (int) (element.getTimestamp() - points.get(0).getTimestamp());
      i++;
    }
    return result;
  }

}
