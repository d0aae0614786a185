package app.units.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui2.ViewUtils;

/**
 * Unit of the pressure readings (key "pref_Druck"). Values are passed in bar and shown in bar
 * (code 44) or psi (code 45).
 */
public class PressureUnits extends UnitPreference {

	private static final float PSI_PER_BAR = 14.503774f;

	/**
	 * 44 is bar and 45 is psi, the codes getUnitLabel uses.
	 */
	private int unitMode = 44;

	public PressureUnits(Context context) {
		super("pref_Druck");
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
			saveValue(44);
		} else {
			unitMode = sPrefs.getInt(key, 44);
		}
	}

	public int getPressureUnit() {
		return unitMode;
	}

	public int getCode() {
		return unitMode;
	}

	/**
	 * bar into the selected unit. Example: 1.5 bar is 21.8 psi.
	 */
	public float toDisplayPressure(float bar) {
		return unitMode == 44 ? bar : bar * PSI_PER_BAR;
	}

	/**
	 * A value in the selected unit back into bar.
	 */
	public float toBasePressure(float value) {
		return unitMode == 44 ? value : value / PSI_PER_BAR;
	}

	public float convert(float value) {
		return toBasePressure(value);
	}

	public String formatPressure(float bar) {
		return ViewUtils.oneDecimalFormat.format(toDisplayPressure(bar));
	}

	public String format(float bar) {
		return formatPressure(bar);
	}

	public String getSymbol() {
		return unitMode == 44 ? "bar" : "psi";
	}
}
