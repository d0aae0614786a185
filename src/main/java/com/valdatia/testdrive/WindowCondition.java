/*
 * Judges a falling-speed run against the TestDriveState start and end speeds. It uses a band of 30
 * above the start speed for approaching and a margin of 5 above the end speed for the in-range and
 * past-target checks.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

public class WindowCondition implements TransitionCondition {

	@Override
	public boolean isApproaching(BtPacket asample, BtPacket bsample) {
		// Start 100 makes speeds from 100 up to just under 130 count as approaching.
		return TestDriveState.getInstance().getStartSpeed() + 30 > asample.getSpeedKmh()
				&& TestDriveState.getInstance().getStartSpeed() <= asample.getSpeedKmh();
	}

	@Override
	public boolean isInRange(BtPacket asample, BtPacket bsample,
			MeasurementSeries results) {
		// Start 100 and end 20: in range above 25 up to 100, past target at 25 or less.
		return asample.getSpeedKmh() > TestDriveState.getInstance().getEndSpeed() + 5 && asample.getSpeedKmh() <= TestDriveState.getInstance().getStartSpeed();
	}

	@Override
	public boolean isRising(BtPacket asample, BtPacket bsample) {
		// True when the speed fell since the earlier sample and is already below the start speed.
		return asample.getSpeedKmh() - bsample.getSpeedKmh() < 0 && asample.getSpeedKmh() < TestDriveState.getInstance().getStartSpeed();
	}

	@Override
	public boolean isPastTarget(BtPacket asample, BtPacket bsample,
			MeasurementSeries results) {
		return asample.getSpeedKmh() <= TestDriveState.getInstance().getEndSpeed() + 5;
	}

}
