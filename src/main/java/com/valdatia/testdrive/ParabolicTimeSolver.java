/*
 * Fits a least-squares straight line to the speeds of secondPrevious, previous and latest, and
 * returns the time at which that line reaches zero speed.
 */
package com.valdatia.testdrive;

import com.valdatia.testdrive.control.ValueReader;

public class ParabolicTimeSolver implements ValueReader {

	@Override
	public long estimateTime(MeasurementTest ctx,
			int limit) {
		// Times are offsets from secondPrevious, added back on return.
		double x0 = 0.0;
		double x1 = ctx.previous.getTimestamp()
				- ctx.secondPrevious.getTimestamp();
		double x2 = ctx.latest.getTimestamp()
				- ctx.secondPrevious.getTimestamp();

		double y0 = ctx.secondPrevious.getSpeedKmh();
		double y1 = ctx.previous.getSpeedKmh();
		double y2 = ctx.latest.getSpeedKmh();

		double xmean = (x0 + x1 + x2) / 3;
		double ymean = (ctx.secondPrevious.getSpeedKmh() + ctx.previous.getSpeedKmh()
				+ ctx.latest.getSpeedKmh()) / 3.0;

		double slope = (x0 * y0 + x1 * y1 + x2 * y2 - ymean * x0 - ymean * x1
				- ymean * x2)
				/ (Math.pow(x0, 2) + Math.pow(x1, 2) + Math.pow(x2, 2) - xmean
						* x0 - xmean * x1 - xmean * x2);
		// Samples at offsets 0, 100 and 200 with speeds 30, 20 and 10 give slope -0.1 and
		// intercept 30, so the result is 300 past secondPrevious; a zero slope returns
		// secondPrevious's time.
		return (slope != 0) ? (long) (-(ymean - xmean * slope) / slope + ctx.secondPrevious
				.getTimestamp()) : ctx.secondPrevious.getTimestamp();

	}

}
