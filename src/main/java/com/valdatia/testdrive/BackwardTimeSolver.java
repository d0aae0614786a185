/*
 * Finds when speed crossed target on the straight line through thirdPrevious and secondPrevious,
 * solved as (target - intercept) / slope.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class BackwardTimeSolver implements ValueReader {

	@Override
	public long estimateTime(MeasurementTest ctx,
			int target) {

		long time = ctx.secondPrevious.getTimestamp();
		// Equal speeds make a flat line with no crossing, so secondPrevious's time is returned.
		if (ctx.thirdPrevious.getSpeedKmh() != ctx.secondPrevious.getSpeedKmh()) {
			double slope = (ctx.secondPrevious.getSpeedKmh() - ctx.thirdPrevious
					.getSpeedKmh())
					/ (ctx.secondPrevious.getTimestamp() - ctx.thirdPrevious
							.getTimestamp());
			time = (long) ((target - (ctx.secondPrevious.getSpeedKmh() - ctx.secondPrevious
					.getTimestamp()
					* slope)) / slope);
		}
		return time;
	}

}
