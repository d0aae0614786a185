/*
 * Keeps the gallon code in memory, filled either from SharedPreferences or from an applied int,
 * and tells the caller whether it changed.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gallon size (key "pref_gallone"): US (code 40) or UK (code 41). FuelPreference reads the same
 * key for its gallon arithmetic and writes its default.
 */
public class VolumeUnits extends UnitPreference {

	/**
	 * 40 is the US gallon and 41 the UK gallon, the codes getUnitLabel uses.
	 */
	private int unitMode = 40;

	public VolumeUnits(Context context) {
		super("pref_gallone");
	}

	@Override
	int applyValue(int intVal) {
		// Returns 1 only when the code really changes, so applying 41 twice in a row gives 1 and
		// then 0.
		if (unitMode == intVal) {
			return 0;
		}
		unitMode = intVal;
		return 1;
	}

	@Override
	void loadFromPreferences(SharedPreferences sPrefs) {
		unitMode = sPrefs.getInt(key, 40);
	}
}
