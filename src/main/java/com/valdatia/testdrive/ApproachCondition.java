/*
 * Judges a rising-speed run by comparing the latest sample's speed with the start and end speeds
 * read from the TestDriveState singleton; only isRising looks at the earlier sample, and the
 * results series is never read.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

public class ApproachCondition implements TransitionCondition {

	@Override
	public boolean isApproaching(BtPacket asample, BtPacket bsample) {
		// With start speed 50, any speed below 52 counts as approaching.
		return TestDriveState.getInstance().getStartSpeed() + 2 > asample.getSpeedKmh();
	}

	@Override
	public boolean isInRange(BtPacket asample, BtPacket bsample,
			MeasurementSeries results) {
		return asample.getSpeedKmh() < TestDriveState.getInstance().getEndSpeed()
				&& asample.getSpeedKmh() >= TestDriveState.getInstance().getStartSpeed();
	}

	@Override
	public boolean isRising(BtPacket asample, BtPacket bsample) {
		return asample.getSpeedKmh() - bsample.getSpeedKmh() > 0;
	}

	@Override
	public boolean isPastTarget(BtPacket asample, BtPacket bsample,
			MeasurementSeries results) {
		return asample.getSpeedKmh() >= TestDriveState.getInstance().getEndSpeed();
	}

}
