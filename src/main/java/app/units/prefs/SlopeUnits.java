/*
 * Formats percentages as whole numbers with the fixed unit "%". The label string is read from
 * resources once, in the constructor.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

/**
 * Percentages, such as the throttle position.
 */
public class SlopeUnits {

	private final String label;

	public SlopeUnits(Context context) {
		label = context.getString(R.string.units_throttle);
	}

	public String format(float percent) {
		// Math.round rounds halves up: 42.5 gives "43" and -0.5 gives "0".
		return Integer.toString(Math.round(percent));
	}

	public String getUnit() {
		return "%";
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}
}
