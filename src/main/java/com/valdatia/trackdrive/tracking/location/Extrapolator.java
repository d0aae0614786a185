package com.valdatia.trackdrive.tracking.location;

/** Inserts samples between two points of data. */
final class Extrapolator {

	/**
	 * How many points back we store; 3 gives order-2 (quadratic) extrapolation.
	 */
	private static final int SLOT = 3;
	/** Number of points inserted between two samples. */
	private static final int DIV = 4;

	/**
	 * Index 2 holds the newest value and index 0 the oldest. push shifts the values down by one.
	 */
	private final double[] lats = new double[SLOT];
	private final double[] lons = new double[SLOT];
	private final double[] alts = new double[SLOT];
	private final double[] sps = new double[SLOT];
	private int count = 0;

	private final Sink sink;

	Extrapolator(Sink sink) {
		this.sink = sink;
	}

	public interface Sink {
		void accept(double lat, double lng, double alt, double speed, int stride);
	}

	/**
	 * For idx 1 to div, the point lies idx/(div+1) of the way from a to b. With div 4 and idx 2
	 * that is 40%.
	 */
	private double interpolate(double a, double b, double div, double idx) {
		return a + ((b - a) / (div + 1)) * idx;
	}

	/**
	 * This is the parabola through b0, b1 and b2 at times -1, 0 and 1, evaluated at tau. For b0=0,
	 * b1=1, b2=4 and tau=0.5 it gives 2.25, and at tau=1 it gives exactly b2.
	 */
	private double extrapolate(double b0, double b1, double b2, double div, double idx) {
		// τ is the fraction of the interval we're going forward
		double tau = idx / (div + 1);
		// first-order term, from f'(b₁) = (b₂ - b₀)/2
		double slope = (b2 - b0) / 2 * tau;
		double offset = b1 + slope;
		// second-order term
		double residual = tau * tau * ((b2 - b1 * 2 + b0) / 2);
		return offset + residual;
	}

	void push(double lat, double lng, double alt, double speed) {
		lats[0] = lats[1];
		lats[1] = lats[2];
		lats[2] = lat;
		lons[0] = lons[1];
		lons[1] = lons[2];
		lons[2] = lng;
		alts[0] = alts[1];
		alts[1] = alts[2];
		alts[2] = alt;
		sps[0] = sps[1];
		sps[1] = sps[2];
		sps[2] = speed;

		count++;

		// The first sample goes out alone. Every later push emits DIV interpolated points plus the
		// sample itself. From the third push on, latitude and longitude follow the parabola, while
		// altitude and speed stay linear.
		if (count == 1) {
			sink.accept(lats[SLOT - 1], lons[SLOT - 1], alts[SLOT - 1], sps[SLOT - 1], 1);
		} else if (count <= 2) {
			for (int i = 1; i < DIV + 1; i++) {
				sink.accept(interpolate(lats[1], lats[2], DIV, i), interpolate(lons[1], lons[2], DIV, i),
						interpolate(alts[1], alts[2], DIV, i), interpolate(sps[1], sps[2], DIV, i), DIV);
			}
			sink.accept(lats[2], lons[2], alts[2], sps[2], 2);
		} else {
			for (int i = 1; i < DIV + 1; i++) {
				sink.accept(extrapolate(lats[0], lats[1], lats[2], DIV, i),
						extrapolate(lons[0], lons[1], lons[2], DIV, i), interpolate(alts[1], alts[2], DIV, i),
						interpolate(sps[1], sps[2], DIV, i), DIV * 2);
			}
			sink.accept(lats[2], lons[2], alts[2], sps[2], DIV * 4);
		}
	}
}
