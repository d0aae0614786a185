/*
 * Makes the same four checks as ApproachCondition: the latest speed against the start and end
 * speeds from the TestDriveState singleton, with the earlier sample used only by isRising.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

public class NearTargetCondition implements TransitionCondition {

	@Override
	public boolean isApproaching(BtPacket asample, BtPacket bsample) {
		return TestDriveState.getInstance().getStartSpeed()+2 > asample.getSpeedKmh();
	}

	@Override
	public boolean isInRange(BtPacket asample, BtPacket bsample,
			MeasurementSeries results) {
		// Start 0 and end 100 put 0 up to just under 100 in range; 100 itself is past target.
		return asample.getSpeedKmh() < TestDriveState.getInstance().getEndSpeed() &&
				asample.getSpeedKmh() >= TestDriveState.getInstance().getStartSpeed();
	}


	@Override
	public boolean isRising(BtPacket asample, BtPacket bsample) {
		return asample.getSpeedKmh() - bsample.getSpeedKmh() > 0;
	}


	@Override
	public boolean isPastTarget(BtPacket asample, BtPacket bsample,MeasurementSeries results) {
		return asample.getSpeedKmh() >= TestDriveState.getInstance().getEndSpeed();
	}

}
