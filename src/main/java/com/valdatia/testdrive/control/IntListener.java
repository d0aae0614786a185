package com.valdatia.testdrive.control;

/**
 * Receives the touches of the gauge view: the start request and the step index of each dial.
 */
public interface IntListener {
    public void setSpeedValue(int value);

    public void restartMetering();

    public void setCurrentValue(int value);
}
