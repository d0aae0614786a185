package com.valdatia.testdrive.control;

/**
 * Receives int values through onStep and onValue, plus onDone without a value.
 */
public interface IntListener {
    public void onStep(int value);

    public void onDone();

    public void onValue(int value);
}
