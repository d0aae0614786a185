/*
 * Holds the int code behind a unit choice and keeps it in step with the preferences.
 * loadFromPreferences reads the code, first writing the default if the key is absent, and
 * applyValue takes later changes.
 */
package app.units.prefs;

import android.content.SharedPreferences;

/**
 * A unit chosen by one int code stored under its key. A missing key is stored with the default
 * code; the code changes when UnitSettings passes on the change of the key.
 */
abstract class ModeUnits extends UnitPreference {

	private final int defaultMode;
	int unitMode;

	ModeUnits(String key, int defaultMode) {
		super(key);
		this.defaultMode = defaultMode;
		unitMode = defaultMode;
	}

	@Override
	int applyValue(int intVal) {
		if (unitMode == intVal) {
			// The return value tells the caller whether the code changed: 0 means unchanged, 1
			// means changed.
			return 0;
		}
		unitMode = intVal;
		return 1;
	}

	@Override
	void loadFromPreferences(SharedPreferences sPrefs) {
		if (!sPrefs.contains(key)) {
			saveValue(defaultMode);
		} else {
			unitMode = sPrefs.getInt(key, defaultMode);
		}
	}
}
