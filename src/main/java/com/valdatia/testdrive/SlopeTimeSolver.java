/*
 * Projects when ctx.metric reaches limit on a line anchored at secondPrevious's time. The line's
 * slope is CalcUtils.projectedDistance between previous and secondPrevious, divided by
 * secondPrevious's time minus previous's.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class SlopeTimeSolver implements ValueReader {


	@Override
	public long estimateTime(MeasurementTest ctx,
			int limit) {
		ctx.secondPrevious.getTimestamp();
		double slope = CalcUtils.projectedDistance(ctx.previous,
				ctx.secondPrevious, 0.0)
				/ (ctx.secondPrevious.getTimestamp() - ctx.previous.getTimestamp());
		return (long) ((limit - (ctx.metric - ctx.secondPrevious.getTimestamp()
				* slope)) / slope);

	}
}
