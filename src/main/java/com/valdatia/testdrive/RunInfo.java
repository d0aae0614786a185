/*
 * Plain holder for one run's summary: rpm, gear, label, speed in km/h, time in ms and distance in
 * m, each with a getter and setter. setUnit, setNote and setIndex accept a value but store
 * nothing, so those values cannot be read back.
 */
package com.valdatia.testdrive;

public class RunInfo {
  private int rpm;
  private int gear;
  private String label;
  private int speedKmh;
  private long timeMs;
  private int distanceM;

  public int getRpm() {
    return rpm;

  }

  public int getGear() {
    return gear;
  }

  public int getDistanceM() {
    return distanceM;
  }

  public int getSpeedKmh() {
    return speedKmh;
  }

  public long getTimeMs() {
    return timeMs;
  }

  public String getLabel() {
    return label;
  }

  public void setRpm(int rpm) {
    this.rpm = rpm;
  }

  public void setGear(int gear) {
    this.gear = gear;

  }

  public void setUnit(String unit) {

  }

  public void setDistanceM(int distanceM) {
    this.distanceM = distanceM;

  }

  public void setSpeedKmh(int speedKmh) {
    this.speedKmh = speedKmh;
  }

  public void setNote(String note) {

  }

  public void setTimeMs(long timeMs) {
    this.timeMs = timeMs;
  }

  public void setLabel(String string) {
    this.label = string;
  }

  public void setIndex(int rundata) {

  }

}
