/*
 * Holds the speed unit code: 1 means km/h, and any other value (2 when set) means mph. Converts
 * speeds given in km/h into labels, gauge ticks and rounded display values. A missing key gets a
 * default written from the locale. unitMode changes only when applyValue receives the written
 * value back through the preference change.
 */
package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdatia.drivedeck.home.R;

public class SpeedPreference extends UnitPreference {

	private final String title;
	private final String metricName;
	private final String imperialName;
	private final String metricAbbrev;
	private final String imperialAbbrev;

	private int unitMode = 1;

	public SpeedPreference(Context context) {
		super("pref_Geschwindigkeit");

		title = context.getString(R.string.txt_speed);
		metricName = context.getString(R.string.u_kilometers_per_hour);
		imperialName = context.getString(R.string.u_miles_per_hour);
		metricAbbrev = context.getString(R.string.u_kilometers_per_hour_short);
		imperialAbbrev = context.getString(R.string.u_miles_per_hour_short);
	}

	@Override
	protected int applyValue(int intVal) {
		if (unitMode == intVal) {
			return 0;
		}
		unitMode = intVal;
		return 1;
	}

	@Override
	void loadFromPreferences(SharedPreferences sPrefs) {
		if (!sPrefs.contains(key)) {
			if (germanLocale) {
				setMetric();
			} else {
				setImperial();
			}
		} else {
			unitMode = sPrefs.getInt(key, 1);
		}
	}

	public String getTitle() {
		return title;
	}

	public String getUnitName() {
		if (unitMode == 1) {
			return metricName;
		} else {
			return imperialName;
		}
	}

	public String getUnitAbbrev() {
		if (unitMode == 1) {
			return metricAbbrev;
		} else {
			return imperialAbbrev;
		}
	}

	/**
	 * Needs two or more entries. In km/h, 130 with 3 entries stays 130 and gives 0, 65 and 130. In
	 * mph, 130 km/h is 80.8, which rounds up to 90 and gives 0, 45 and 90; the method then returns
	 * 145 km/h so the caller's km/h values map onto the mph scale.
	 */
	public int fillScaleValues(float maxValue, String[] scaleValues) {
		int step = (scaleValues.length - 1) * 5;
		if (unitMode == 1) {
			int value = UnitSettings.roundUpToStepInt(maxValue, step);
			for (int n = 0; n < scaleValues.length; n++) {
				scaleValues[n] = Integer.toString(value * n / (scaleValues.length - 1));
			}
			return value;
		} else {
			int value = UnitSettings.roundUpToStepInt((float) kmToMiles(maxValue), step);
			for (int n = 0; n < scaleValues.length; n++) {
				scaleValues[n] = Integer.toString(value * n / (scaleValues.length - 1));
			}
			return (int) Math.round(value / 0.62137);
		}
	}

	public String formatValue(float speed) {
		// Speeds are always kept in km/h; only the displayed number is converted and rounded.
		return Integer.toString(unitMode == 1 ? Math.round(speed) : (int) Math.round(kmToMiles(speed)));
	}

	public String format(float speed) {
		return formatValue(speed);
	}

	public String getUnit() {
		return getUnitAbbrev();
	}

	public String getSymbol() {
		return getUnitAbbrev();
	}

	/**
	 * Rounds up, not to the nearest step: 100 km/h in mph is 62.1, which shows as 65 with step 5.
	 */
	public String formatRounded(float speed, int step) {
		float val = unitMode == 1 ? speed : (float) kmToMiles(speed);
		return Integer.toString((int) UnitSettings.roundUpToStepFloat(val, step));
	}

	/**
	 * Keeps the result in km/h by converting the rounded-up mph value back, so 65 mph gives about
	 * 104.6.
	 */
	public float roundValue(float speed, int step) {
		return unitMode == 1 ? UnitSettings.roundUpToStepFloat(speed, step) : (float) (UnitSettings.roundUpToStepFloat((float) kmToMiles(speed), step) / 0.62137);
	}

	public boolean isMetric() {
		return unitMode == 1;
	}

	public boolean isKmH() {
		return isMetric();
	}

	public void toggleUnit() {
		if (unitMode == 1) {
			setImperial();
		} else {
			setMetric();
		}
	}

	public double kmToMiles(double value) {
		return value * 0.62137;
	}

	public double milesToKm(double value) {
		return value / 0.62137;
	}

	public void setMetric() {
		saveValue(1);
	}

	public void setImperial() {
		saveValue(2);
	}
}
