/*
 * Declares lookups of a MeasurementResult by an int test channel, adding a result to a channel
 * with a boolean outcome, and a sink for BtPacket objects.
 */
package com.valdatia.testdrive.control;

import app.car.BtPacket;

import com.valdatia.testdrive.MeasurementResult;

public interface LayerManager {
    public MeasurementResult getResult(int testChannel);

    public MeasurementResult getLayer(int testChannel);

    public boolean addResult(MeasurementResult r, int testChannel);

    public void addPacket(BtPacket p);
}
