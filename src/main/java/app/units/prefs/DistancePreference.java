/*
 * Holds the distance unit choice as code 8 (metres) or any other code, which is treated as feet
 * and miles. It turns distances given in metres into labels, scale ticks and display strings. The
 * constructor reads every label from string resources once. loadFromPreferences then takes the
 * stored code or, when none exists, writes a default based on locale. The set and toggle methods
 * only write the shared preference: unitMode itself changes when UnitSettings receives the change
 * and passes it through handleChange to applyValue. Every formatter branches on unitMode == 8, so
 * callers pass metres in both modes.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;

public class DistancePreference extends UnitPreference {
	private final String metersName;
	private final String kilometersName;
	private final String feetName;
	private final String milesName;
	private final String metersShortName;
	private final String kilometersShortName;
	private final String feetShortName;
	private final String milesShortName;
	private final String defaultName;

	/**
	 * Only 8 selects metric output. Every other value, including the 9 written by setImperial,
	 * takes the feet and miles branch.
	 */
	int unitMode = 8;

	public DistancePreference(Context context) {
		super("pref_Strecke");

		metersName = context.getString(R.string.u_meters);
		kilometersName = context.getString(R.string.u_kilometers);
		feetName = context.getString(R.string.u_feet);
		milesName = context.getString(R.string.u_miles);
		metersShortName = context.getString(R.string.u_meters_short);
		kilometersShortName = context.getString(R.string.u_kilometers_short);
		feetShortName = context.getString(R.string.u_feet_short);
		milesShortName = context.getString(R.string.u_miles_short);
		defaultName = context.getString(R.string.hint_length);
	}

	/**
	 * Returns 0 when the code is unchanged, which makes UnitSettings stop handling the event.
	 * Returns 1 after storing a new code, which makes it notify listeners.
	 */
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
		// When no value is stored, the default is written to preferences rather than assigned. A
		// German locale gets metres and every other locale gets feet.
		if (!sPrefs.contains(key)) {
			if (germanLocale) {
				setMetric();
			} else {
				setImperial();
			}
		} else {
			unitMode = sPrefs.getInt(key, 8);
		}
	}

	public String getDefaultName() {
		return defaultName;
	}

	/**
	 * Metric switches to kilometres from 9999 m upward. Imperial switches to miles once the value
	 * reaches 5280 ft, so 1609 m is 5278.8 ft and still named in feet.
	 */
	public String getDistanceName(float value) {
		if (unitMode == 8) {
			return value < 9999 ? metersName : kilometersName;
		} else {
			return (value * 3.28084d) < 5280 ? feetName : milesName;
		}
	}

	/**
	 * Same as getDistanceName, but the metric switch comes earlier, at 999 m, matching
	 * formatDistanceShort and getDistanceAbbrev.
	 */
	public String getShortDistanceName(float value) {
		if (unitMode == 8) {
			return value < 999 ? metersName : kilometersName;
		} else {
			return (value * 3.28084d) < 5280 ? feetName : milesName;
		}
	}

	public String getDistanceAbbrev(float value) {
		if (unitMode == 8) {
			return value < 999 ? metersShortName : kilometersShortName;
		} else {
			return (value * 3.28084d) < 5280 ? feetShortName : milesShortName;
		}
	}

	/**
	 * Needs at least two entries, because the tick spacing divides by length - 1. A step of 5 per
	 * interval keeps every label a whole number: with 3 entries and 1234 m the top is rounded up
	 * to 1240, giving 0, 620 and 1240.
	 */
	public int fillScaleValues(float maxValue, String[] scaleValues) {
		int step = (scaleValues.length - 1) * 5;
		if (unitMode == 8) {
			int value = UnitSettings.roundUpToStepInt(maxValue, step);
			for (int n = 0; n < scaleValues.length; n++) {
				scaleValues[n] = Integer.toString(value * n / (scaleValues.length - 1));
			}
			return value;
		} else {
			// Imperial ticks are laid out in feet. 1234 m is 4048.5 ft, which rounds up to 4050
			// and gives the labels 0, 2025 and 4050.
			int value = UnitSettings.roundUpToStepInt((float) metersToFeet(maxValue), step);
			for (int n = 0; n < scaleValues.length; n++) {
				scaleValues[n] = Integer.toString(value * n / (scaleValues.length - 1));
			}
			// The top is converted back to metres (4050 ft gives 1234), so the caller can scale
			// metre values against it in either mode.
			return (int) Math.round(value / 3.28084d);
		}
	}

	/**
	 * Shows whole metres below 9999, otherwise kilometres through valueFormat. Imperial shows
	 * whole feet below one mile (5280 ft), otherwise miles.
	 */
	public String formatDistance(float distance) {
		if (unitMode == 8) {
			return distance < 9999 ? Integer.toString(Math.round(distance)) : ViewUtils.valueFormat.format(distance / 1000);
		} else {
			float feet = (float) (distance * 3.28084);
			return feet < 5280 ? Integer.toString(Math.round(feet)) : ViewUtils.valueFormat.format(feet / 5280);
		}
	}

	public String format(float distance) {
		return formatDistance(distance);
	}

	public String formatValue(float distance) {
		return formatDistance(distance);
	}

	public String getUnit(float distance) {
		return getDistanceAbbrev(distance);
	}

	public String getSymbol(float distance) {
		return getDistanceAbbrev(distance);
	}

	public String getUnitLabel(float distance) {
		return getDistanceAbbrev(distance);
	}

	/**
	 * Always uses the larger unit whatever the size. In metric, 1500 m is passed to decimalFormat
	 * as 1.5.
	 */
	public String formatDistanceDecimal(float distance) {
		if (unitMode == 8) {
			return ViewUtils.decimalFormat.format(distance / 1000);
		} else {
			return ViewUtils.decimalFormat.format((float) (distance * 3.28084) / 5280);
		}
	}

	/**
	 * Gives whole metres or whole feet and never switches to the larger unit.
	 */
	public String formatDistanceRounded(float distance) {
		return Integer.toString(Math.round(unitMode == 8 ? distance : (float) (distance * 3.28084)));
	}

	public String formatDistanceStep(float distance) {
		if (unitMode == 8) {
			return Integer.toString(Math.round(distance));
		} else {
			int feet = Math.round((float) (distance * 3.28084));
			// Example: 1000 m is 3280.84 ft, rounded to 3281. ones is 1, so the result is 3280.
			int ones = feet % 10;
			// rounds the feet to the nearest multiple of 10
			return Integer.toString(ones > 4 ? feet + (10 - ones) : feet - ones);
		}
	}

	public String formatDistanceShort(float distance) {
		if (unitMode == 8) {
			return distance < 999 ? Integer.toString(Math.round(distance)) : ViewUtils.valueFormat.format(distance / 1000);
		} else {
			float feet = (float) (distance * 3.28084);
			return feet < 5280 ? Integer.toString(Math.round(feet)) : ViewUtils.valueFormat.format(feet / 5280);
		}
	}

	public boolean isMetric() {
		return unitMode == 8;
	}

	/**
	 * True in metre mode, like isMetric; the test-drive gauge asks it to pick its metre layer.
	 */
	public boolean isFeet() {
		return isMetric();
	}

	/**
	 * Only writes the opposite code. unitMode flips once the preference change comes back through
	 * handleChange.
	 */
	public void toggleUnit() {
		if (unitMode == 8) {
			setImperial();
		} else {
			setMetric();
		}
	}

	public double metersToFeet(double value) {
		return value * 3.28084;
	}

	public double metersToYards(double value) {
		return value * 1.09361333333333333333333;
	}

	public void setImperial() {
		saveValue(9);
	}

	public void setMetric() {
		saveValue(8);
	}

}
