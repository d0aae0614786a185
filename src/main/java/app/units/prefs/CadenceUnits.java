/*
 * Converts engine torque between Nm, the unit values arrive in, and the unit whose code is stored
 * under pref_Drehmoment. Code 10 shows Nm unchanged; any other code is treated as lb·ft through
 * the converters, which are static and so usable without an instance.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

/**
 * Unit of the engine torque (key "pref_Drehmoment"). Values are passed in Nm and shown in Nm
 * (code 10) or lb·ft (code 11).
 */
public class CadenceUnits extends ModeUnits {

	private static final double LBFT_PER_NM = 0.737562149;

	private final String nmName;
	private final String lbftName;
	private final String label;

	public CadenceUnits(Context context) {
		// 10 is Nm and 11 is lb·ft, the codes getUnitLabel uses.
		super("pref_Drehmoment", 10);

		nmName = context.getString(R.string.u_nautics);
		lbftName = context.getString(R.string.u_ascent_meters);
		label = context.getString(R.string.units_torque);
	}

	/**
	 * Nm into lb·ft. Example: 300 Nm is 221 lb·ft.
	 */
	public static double nmToLbft(double nm) {
		return nm * LBFT_PER_NM;
	}

	/**
	 * lb·ft into Nm.
	 */
	public static double lbftToNm(double lbft) {
		return lbft / LBFT_PER_NM;
	}

	public int getUnitMode() {
		return unitMode;
	}

	private float toDisplay(float nm) {
		return unitMode == 10 ? nm : (float) nmToLbft(nm);
	}

	public String format(float nm) {
		return Integer.toString(Math.round(toDisplay(nm)));
	}

	/**
	 * Label for a scale mark: the value in the selected unit, rounded up to a multiple of step.
	 */
	public String formatLabel(float nm, int step) {
		return Integer.toString(UnitSettings.roundUpToStepInt(toDisplay(nm), step));
	}

	/**
	 * The top of a scale in Nm, rounded up so that it shows as a multiple of 10 in the selected
	 * unit.
	 */
	public float toScale(float nm) {
		// Example in lb·ft: 300 Nm is 221.27 lb·ft, rounded up to 230 and returned as about 311.84
		// Nm, so the scale top shows as a round number.
		float value = UnitSettings.roundUpToStepFloat(toDisplay(nm), 10);
		return unitMode == 10 ? value : (float) lbftToNm(value);
	}

	public String getUnit() {
		return unitMode == 10 ? nmName : lbftName;
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}

	public void toggleUnit() {
		// 10 becomes 11, and any other code becomes 10.
		saveValue(unitMode == 10 ? 11 : 10);
	}
}
