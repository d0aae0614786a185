package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.car.R;
import app.core.ui.ViewUtils;

public class TemperaturePreference extends UnitPreference {

	/**
	 * 42 is Celsius, the code getUnitLabel shows as "°C"; any other value is shown as Fahrenheit.
	 */
	private int unitMode = 42;

	public TemperaturePreference(Context context) {
		super("pref_temps");
		context.getString(R.string.pref_temperature);
	}

	@Override
	int applyValue(int intVal) {
		if (unitMode == intVal) {
			return 0;
		}
		unitMode = intVal;
		return 1;
	}

	@Override
	void loadFromPreferences(SharedPreferences sPrefs) {
		if (!sPrefs.contains(key)) {
			// Unlike speed and distance, the default is Celsius whatever the locale.
			setCelsius();
		} else {
			unitMode = sPrefs.getInt(key, 42);
		}
	}

	public float celsiusToFahrenheit(float val) {
		return val * 1.8f + 32;
	}

	public float fahrenheitToCelsius(float val) {
		return (val - 32) / 1.8f;
	}

	public String getUnitSymbol() {
		if (unitMode == 42) {
			return "°C";
		}
		return "°F";
	}

	public int getUnitMode() {
		return unitMode;
	}

	/**
	 * The input is always Celsius. Example: 20 becomes 68 in Fahrenheit mode.
	 */
	public String formatTemperature(float val) {
		if (unitMode == 42) {
			return ViewUtils.temperatureFormat.format(val);
		} else {
			return ViewUtils.temperatureFormat.format(celsiusToFahrenheit(val));
		}
	}

	public void setCelsius() {
		saveValue(42);
	}
}
