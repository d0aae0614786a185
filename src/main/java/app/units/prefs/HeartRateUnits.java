/*
 * Reuses all of ElevationUnits with its own key, default code 4 and label, so the lateral and
 * longitudinal units are stored and changed separately.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

/**
 * Unit of the lateral acceleration (key "pref_Querbeschleunigung"), m/s² (code 3) or g (code 4).
 * It defaults to g, while the longitudinal unit defaults to m/s².
 */
public class HeartRateUnits extends ElevationUnits {

	public HeartRateUnits(Context context) {
		super(context, "pref_Querbeschleunigung", 4, R.string.units_lateral);
	}
}
