/*
 * Computes the same estimate as BackwardTimeSolver: the time at which the line through
 * thirdPrevious and secondPrevious reaches limit.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class SecondBackwardSolver implements ValueReader {

	@Override
	public long estimateTime(MeasurementTest ctx,
			int limit) {
		final long time = ctx.secondPrevious.getTimestamp();
		long ret = time;
		// Equal speeds give a flat line, so secondPrevious's time is returned unchanged.
		if (ctx.thirdPrevious.getSpeedKmh() != ctx.secondPrevious.getSpeedKmh()) {
			double slope = (ctx.secondPrevious.getSpeedKmh() - ctx.thirdPrevious
					.getSpeedKmh())
					/ (ctx.secondPrevious.getTimestamp() - ctx.thirdPrevious
							.getTimestamp());
			ret = (long) ((limit - (ctx.secondPrevious.getSpeedKmh() - ctx.secondPrevious
					.getTimestamp()
					* slope)) / slope);
		}
		return ret;
	}
	
}
