package com.valdatia.trackdrive.tracking.location;

import android.location.Location;

/**
 * Five-sample weighted moving average of locations, feeding an Extrapolator.
 */
final class LocationSmoother {

	/** The size of buffer in samples */
	private static final int BUFFER_SIZE = 5;

	/**
	 * Index of last write to buffer. Will wrap around when it reaches
	 * BUFFER_SIZE
	 */
	private int index = -1;

	/** Circular buffer holding location samples */
	private final Location[] buffer = new Location[BUFFER_SIZE];

	/**
	 * COEFFS[0] weights the newest sample, going back in time. When every accuracy is under 50 the
	 * weights sum to 14, and the third-newest sample contributes 8/14.
	 */
	private static final double[] COEFFS = new double[] { 1, 2, 8, 2, 1 };

	/** the number of recent samples pushed into buffer */
	private int count = 0;

	private final Extrapolator extrapolator;

	LocationSmoother(Extrapolator.Sink sink) {
		this.extrapolator = new Extrapolator(sink);
	}

	/**
	 * Weights the sample based on its accuracy. Smaller values means higher
	 * influence.
	 */
	private double accuracyWeight(float acc) {
		// Accuracy is in meters. Under 50 gives full weight, 50 to under 100 half, and 100 or more
		// a quarter. For example, 75 m on the middle coefficient gives 8 * 0.5 = 4.
		if (acc < 50) {
			return 1;
		} else if (acc < 100) {
			return 0.5;
		} else {
			return 0.25;
		}
	}

	/**
	 * Pushes the last two buffered samples on to the extrapolator.
	 */
	void flush() {
		if (index == -1) {
			return;
		}

		// Flushing pushes the two newest buffered samples raw, without averaging.
		Location cur = buffer[index];
		int prevIndex = index - 1;
		if (prevIndex == -1) {
			prevIndex = buffer.length - 1;
		}
		Location prev = buffer[prevIndex];

		if (buffer[prevIndex] != null) {
			extrapolator.push(prev.getLatitude(), prev.getLongitude(), prev.getAltitude(), prev.getSpeed());
		}

		if (buffer[prevIndex] != null) {
			extrapolator.push(cur.getLatitude(), cur.getLongitude(), cur.getAltitude(), cur.getSpeed());
		}
	}

	/**
	 * Adds a location into the buffer and pushes a value onwards if possible.
	 */
	void add(Location loc) {
		// iterate buffer
		index++;
		if (index >= buffer.length) {
			// if we've reached end of buffer wrap around
			index = 0;
		}

		// insert sample
		buffer[index] = loc;

		count++;
		// Until five samples exist no average can be formed. Samples one and two go out raw;
		// samples three and four are only used once the buffer is full.
		if (count < BUFFER_SIZE) {
			// although insufficient samples we should push the first two
			if (count < 3) {
				extrapolator.push(buffer[index].getLatitude(), buffer[index].getLongitude(), buffer[index].getAltitude(),
						buffer[index].getSpeed());
			}
		} else {
			// use the filter

			double lat = 0.0;
			double lng = 0.0;
			double alt = 0.0;
			double sp = 0.0;
			double weightSum = 0.0;
			// Walks from the newest sample backwards, wrapping from index 0 to 4.
			int arrIndex = index;

			for (int coeffIndex = 0; coeffIndex < BUFFER_SIZE; coeffIndex++) {
				double mod = COEFFS[coeffIndex] * accuracyWeight(buffer[arrIndex].getAccuracy());
				lat += buffer[arrIndex].getLatitude() * mod;
				lng += buffer[arrIndex].getLongitude() * mod;
				alt += buffer[arrIndex].getAltitude() * mod;
				float sample = buffer[arrIndex].getSpeed();

				weightSum += mod;
				sp += sample * mod;

				if (arrIndex - 1 < 0) {
					arrIndex = BUFFER_SIZE - 1;
				} else {
					arrIndex--;
				}
			}

			// weightSum is at least 14 * 0.25 = 3.5, so it is never zero.
			lat /= weightSum;
			lng /= weightSum;
			alt /= weightSum;
			sp /= weightSum;

			extrapolator.push(lat, lng, alt, sp);
		}
	}
}
