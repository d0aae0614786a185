/*
 * Transition tests for a run that compare sample pairs against the maximum speed and target
 * distance held by the TestDriveState singleton. The distance tests pass btPacket2 to
 * CalcUtils.projectedDistance as the earlier point, so btPacket is treated as the newer sample.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;

public class RunRules implements TransitionCondition {

  @Override
  public boolean isApproaching(BtPacket btPacket, BtPacket btPacket2) {
    return TestDriveState.getInstance().getMaxSpeed() + 2 > btPacket.getSpeedKmh();
  }

  @Override
  public boolean isInRange(BtPacket btPacket, BtPacket btPacket2, MeasurementSeries measurementSeries) {
    // An invalid point yields -1003, which is below any non-negative target. In that case
    // isInRange returns true and isPastTarget returns false.
    return CalcUtils.projectedDistance(btPacket2, btPacket, measurementSeries.getDistance()) < TestDriveState
        .getInstance().getTargetDistance();
  }

  @Override
  public boolean isRising(BtPacket btPacket, BtPacket btPacket2) {
    // Returns true only when btPacket is strictly faster; equal speeds count as not rising.
    return btPacket.getSpeedKmh() - btPacket2.getSpeedKmh() > 0;
  }

  @Override
  public boolean isPastTarget(BtPacket btPacket, BtPacket btPacket2, MeasurementSeries measurementSeries) {
    return CalcUtils.projectedDistance(btPacket2, btPacket, measurementSeries.getDistance()) >= TestDriveState
        .getInstance().getTargetDistance();
  }
}
