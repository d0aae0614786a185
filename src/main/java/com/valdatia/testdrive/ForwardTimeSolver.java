/*
 * Finds when speed reaches target on the straight line through secondPrevious and previous, solved
 * as (target - intercept) / slope.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class ForwardTimeSolver implements ValueReader {

	@Override
	public long estimateTime(MeasurementTest ctx,
			int target) {
		long time = ctx.previous.getTimestamp();
		// Equal speeds give no crossing, so previous's time is returned.
		if (ctx.secondPrevious.getSpeedKmh() != ctx.previous.getSpeedKmh()) {
			double slope = (ctx.previous.getSpeedKmh() - ctx.secondPrevious
					.getSpeedKmh())
					/ (ctx.previous.getTimestamp() - ctx.secondPrevious
							.getTimestamp());
			time = (long) ((target - (ctx.previous.getSpeedKmh() - ctx.previous
					.getTimestamp()
					* slope)) / slope);
		}
		return time;
	}
	
}
