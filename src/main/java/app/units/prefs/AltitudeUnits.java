/*
 * Reads pref_Strecke on every call instead of caching it, so format and getUnit follow a change of
 * the distance unit at once, with no listener. Only code 8, or a missing key, counts as metric;
 * any other code gives feet.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valdatia.drivedeck.home.R;

/**
 * Altitudes and other short lengths in whole metres or feet. There is no setting of its own: it
 * follows the distance unit ("pref_Strecke", 8 metres, 9 feet).
 */
public class AltitudeUnits {

	private final SharedPreferences sPrefs;
	private final String metersName;
	private final String feetName;
	private final String label;

	public AltitudeUnits(Context context) {
		sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		metersName = context.getString(R.string.u_meters_short);
		feetName = context.getString(R.string.u_feet_short);
		label = context.getString(R.string.units_altitude);
	}

	private boolean isMetric() {
		return sPrefs.getInt("pref_Strecke", 8) == 8;
	}

	/**
	 * Metres in the selected unit, rounded. Example: 100 m is 328 ft.
	 */
	public String format(float meters) {
		// Feet are computed in double and cast back to float; 100 m gives 328.084, rounded to 328.
		return Integer.toString(Math.round(isMetric() ? meters : (float) (meters * 3.28084)));
	}

	public String getUnit() {
		return isMetric() ? metersName : feetName;
	}

	public String getSymbol() {
		return getUnit();
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}
}
