/*
 * Four checks a measurement test asks about the latest sample and the one before it, some also
 * given the results series.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

public interface TransitionCondition {
	
	public boolean isApproaching(BtPacket latest, BtPacket secondLatest);
	
	public boolean isInRange(BtPacket latest, BtPacket secondLatest, MeasurementSeries results);
	
	public boolean isRising(BtPacket latest, BtPacket secondLatest);
	
	public boolean isPastTarget(BtPacket latest, BtPacket secondLatest, MeasurementSeries results);
}
