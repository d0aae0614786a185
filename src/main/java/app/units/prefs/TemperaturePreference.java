/*
 * Holds the temperature unit code: 42 means Celsius and any other value Fahrenheit. Values are
 * kept in Celsius and converted only for display or back from entered values. A missing key writes
 * 42, and later changes reach unitMode through applyValue.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;

public class TemperaturePreference extends UnitPreference {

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
			setCelsius();
		} else {
			unitMode = sPrefs.getInt(key, 42);
		}
	}

	/**
	 * Example: 100 °C gives 100 * 1.8 + 32 = 212 °F.
	 */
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

	public int getUnitCode() {
		return unitMode;
	}

	public int getCode() {
		return unitMode;
	}

	public String getUnitLabel() {
		return getUnitSymbol();
	}

	public String getSymbol() {
		return getUnitSymbol();
	}

	/**
	 * A value in the selected unit back into Celsius. Example: 212 gives 100 in Fahrenheit mode.
	 */
	public float toBaseUnit(float val) {
		return unitMode == 42 ? val : fahrenheitToCelsius(val);
	}

	public float convert(float val) {
		return toBaseUnit(val);
	}

	public String format(float val) {
		return formatTemperature(val);
	}

	/**
	 * Expects Celsius and converts only in Fahrenheit mode before integerFormat formats it, so 37
	 * shows as about 98.6 before formatting.
	 */
	public String formatTemperature(float val) {
		if (unitMode == 42) {
			return ViewUtils.integerFormat.format(val);
		} else {
			return ViewUtils.integerFormat.format(celsiusToFahrenheit(val));
		}
	}

	public void setCelsius() {
		saveValue(42);
	}
}
