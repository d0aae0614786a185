package com.valdatia.testdrive;

import app.car.BtPacket;

/**
 * Speed checks in km/h against the start and end speed, using a 7 km/h band below the start.
 */
public class DriveZoneChecker implements TransitionCondition  {
	
	@Override
	public boolean isApproaching(BtPacket newEntry, BtPacket lastEntry) {
		// For a start of 100, this is true above 93 up to and including 100, and only if the
		// speed rose since the last packet.
		return ((TestDriveState.getInstance().getStartSpeed()-7 < newEntry.getSpeedKmh()) && 
				(TestDriveState.getInstance().getStartSpeed() >= newEntry.getSpeedKmh()) &&
				((newEntry.getSpeedKmh()-lastEntry.getSpeedKmh())>0));
	}

	@Override
	public boolean isInRange(BtPacket newEntry, BtPacket lastEntry,
			MeasurementSeries measureSeries) {
		// The range starts 7 below the start and ends just under the end speed, which is where
		// isPastTarget begins.
		return (newEntry.getSpeedKmh()>=TestDriveState.getInstance().getStartSpeed()-7) && (newEntry.getSpeedKmh()<TestDriveState.getInstance().getEndSpeed());
	}

	@Override
	public boolean isRising(BtPacket newEntry, BtPacket lastEntry) {
		return (newEntry.getSpeedKmh()-lastEntry.getSpeedKmh())>0 && newEntry.getSpeedKmh()>TestDriveState.getInstance().getStartSpeed();
	}

	@Override
	public boolean isPastTarget(BtPacket newEntry, BtPacket lastEntry,
			MeasurementSeries measureSeries) {
		return newEntry.getSpeedKmh()>=TestDriveState.getInstance().getEndSpeed();
	}
}
