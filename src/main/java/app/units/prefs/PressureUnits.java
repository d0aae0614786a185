/*
 * Converts pressure between bar, the unit values arrive in, and the unit whose code is stored
 * under pref_Druck. Code 44 leaves values unchanged; any other code is treated as psi, in the
 * conversions and in the symbol alike.
 */
package app.units.prefs;

import android.content.Context;

import app.ui2.ViewUtils;

/**
 * Unit of the pressure readings (key "pref_Druck"). Values are passed in bar and shown in bar
 * (code 44) or psi (code 45).
 */
public class PressureUnits extends ModeUnits {

	private static final float PSI_PER_BAR = 14.503774f;

	public PressureUnits(Context context) {
		// 44 is bar and 45 is psi, the codes getUnitLabel uses.
		super("pref_Druck", 44);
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

	/**
	 * Same as toBasePressure; for example, a reading of 32 psi becomes about 2.21 bar.
	 */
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
		// The symbols are fixed strings, not resources, so they are not translated.
		return unitMode == 44 ? "bar" : "psi";
	}
}
