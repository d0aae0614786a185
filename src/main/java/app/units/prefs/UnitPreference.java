package app.units.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.lifecycle.AppBase;

public abstract class UnitPreference {
	/**
	 * This is shared by all preferences. It must be set before loadFromPreferences runs, because
	 * only the defaults for missing keys read it.
	 */
	static boolean germanLocale = false;
	final String key;

	public UnitPreference(String key) {
		this.key = key;
	}

	/**
	 * Changes the unit value.
	 * @param intVal - int value of the unit
	 * @return (0=no value has changed)
	 *         (1=value has changed)
	 */
	abstract int applyValue(int intVal);

	/**
	 * This only writes storage. The mode field changes when UnitSettings receives the change event
	 * and calls handleChange.
	 */
	final void saveValue(int intVal) {
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(AppBase.getAppContext());
		sPrefs.edit().putInt(key, intVal).apply();
	}

	abstract void loadFromPreferences(SharedPreferences sPrefs);

	/**
	 * Call this method whenever a preference has changed.
	 * 
	 * @param sPrefs - SharedPreferences
	 * @param newKey - changed preference key
	 * 
	 * @return (0=no value has changed)
	 *         (1=value has changed)
	 *         (-1=the preference does not belong to this unit)
	 */
	int handleChange(SharedPreferences sPrefs, String newKey) {
		if (newKey.equals(key)) {
			// A removed key yields -1, which is passed on as a mode value.
			int val = sPrefs.getInt(key, -1);
			return applyValue(val);
		}
		return -1;
	}
}
