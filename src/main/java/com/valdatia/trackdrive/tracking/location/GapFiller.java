/*
 * Passes each location fix on to a LocationSmoother, and when two consecutive fixes are more than
 * 1.5 s apart it first adds synthetic fixes, about one per missing second, placed evenly on a
 * straight line between them. Only real fixes become lastLocation. After disable, process ignores
 * all input and the smoother's last samples are flushed onward.
 */
package com.valdatia.trackdrive.tracking.location;

import android.location.Location;

final class GapFiller {

	private Location lastLocation = null;
	private boolean enabled = true;
	private final LocationSmoother smoother;

	GapFiller(Extrapolator.Sink sink) {
		this.smoother = new LocationSmoother(sink);
	}

	// linear interpolation between b1 and b2 in b3 + 1 steps; 0 past the last step
	private double interpolate(double b1, double b2, double b3, double weight) {
		if (weight > b3) {
			return 0;
		}
		return b1 + ((b2 - b1) / (b3 + 1)) * weight;
	}

	void process(Location loc) {
		if (!enabled) {
			return;
		}

		// gap of more than 1.5 s since the last location
		if (lastLocation != null && loc.getTime() - lastLocation.getTime() > 1500) {
			// no data, do not fill here
			if (lastLocation.getTime() == 0) {
				return;
			}

			// A gap of 3400 ms gives round(3.4) - 1 = 2 fake fixes; interpolate then divides by
			// seconds + 1 = 3, placing them 1/3 and 2/3 of the way.
			int seconds = Math.round((loc.getTime() - lastLocation.getTime()) / 1000f) - 1;

			for (int i = 0; i < seconds; i++) {
				// Fake fixes get no time or accuracy; an unset accuracy reads as 0, which the
				// smoother weights as the most accurate class.
				Location fakeLoc = new Location("close_gap_fake_loc");

				fakeLoc.setLatitude(
						interpolate(lastLocation.getLatitude(), loc.getLatitude(), seconds, (double) (i + 1)));
				fakeLoc.setLongitude(
						interpolate(lastLocation.getLongitude(), loc.getLongitude(), seconds, (double) (i + 1)));
				fakeLoc.setAltitude(
						interpolate(lastLocation.getAltitude(), loc.getAltitude(), seconds, (double) (i + 1)));
				fakeLoc.setSpeed(
						(float) interpolate(lastLocation.getSpeed(), loc.getSpeed(), seconds, (double) (i + 1)));

				smoother.add(fakeLoc);
			}
		}

		smoother.add(loc);
		lastLocation = loc;
	}

	void disable() {
		enabled = false;
		// Pushes the last two buffered samples, so the sink also receives the final fixes.
		smoother.flush();
	}
}
