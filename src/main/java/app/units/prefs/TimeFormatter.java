package app.units.prefs;

/**
 * Provides convenience methods for formatting seconds as time.
 */

public class TimeFormatter {
	
	public String getTimeUnitLabel(long seconds) {
		// These thresholds match the branches of formatDuration.
		return seconds >= 3600 ? "h:min" : seconds >= 60 ? "min:s" : "s";
	}

	public String formatDuration(long seconds) {
		// Leftover seconds are dropped. Example: 3725 gives "1:02".
		if (seconds >= 3600) {
			// pad the minutes with a zero when they are below 10
			return (seconds % 3600 < 600) ? (Long.toString(seconds / 3600) + ":0" + Long.toString(seconds % 3600 / 60)) : (Long.toString(seconds / 3600) + ":" + Long.toString(seconds % 3600 / 60));
		} else if (seconds >= 60) {
			// Example: 125 gives "2:05".
			int ones = (int) (seconds % 60);
			return (ones < 10) ? Long.toString(seconds / 60) + ":0" + Integer.toString(ones) : (Long.toString(seconds / 60) + ":" + Integer.toString(ones));
		} else {
			// Values below 60, including negatives, are printed as they are.
			return Long.toString(seconds);
		}
	}
}
