/*
 * Converts engine power between kW, the unit values arrive in, and the unit whose code is stored
 * under pref_Leistung. It also formats numbers and scale tops for display. toDisplay and toBase
 * are inverses for each code, and format, formatLabel and toScale all go through toDisplay. Any
 * code other than 6 or 7 is treated as PS.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

/**
 * Unit of the engine power (key "pref_Leistung"). Values are passed in kW and shown in PS (code
 * 5), kW (code 6) or hp (code 7).
 */
public class AccelerationUnits extends ModeUnits {

	private final String psName;
	private final String kwName;
	private final String hpName;
	private final String label;

	public AccelerationUnits(Context context) {
		// 5 is PS, 6 is kW and 7 is hp, the codes getUnitLabel uses.
		super("pref_Leistung", 5);

		// The names are read once, so an instance keeps the texts of the language active when it
		// was built.
		psName = context.getString(R.string.u_kilometers_corrected);
		kwName = context.getString(R.string.u_miles_corrected);
		hpName = context.getString(R.string.u_distance_km);
		label = context.getString(R.string.units_power);
	}

	public int getUnitMode() {
		return unitMode;
	}

	/**
	 * kW into the selected unit. Example: 100 kW is 136 PS or 134 hp.
	 */
	public float toDisplay(float kw) {
		switch (unitMode) {
			case 6:
				return kw;
			case 7:
				return kw * 1.341022f;
			default:
				return kw * 1.359622f;
		}
	}

	public float toBase(float value) {
		switch (unitMode) {
			case 6:
				return value;
			case 7:
				return value / 1.341022f;
			default:
				return value / 1.359622f;
		}
	}

	public String format(float kw) {
		return Integer.toString(Math.round(toDisplay(kw)));
	}

	/**
	 * Label for a scale mark: the value in the selected unit, rounded up to a multiple of step.
	 */
	public String formatLabel(float kw, int step) {
		return Integer.toString(UnitSettings.roundUpToStepInt(toDisplay(kw), step));
	}

	/**
	 * The top of a scale in kW, rounded up so that it shows as a multiple of 10 in the selected
	 * unit.
	 */
	public float toScale(float kw) {
		// Example in PS: 100 kW is 135.96 PS, which rounds up to 140 PS and comes back as about
		// 102.97 kW.
		return toBase(UnitSettings.roundUpToStepFloat(toDisplay(kw), 10));
	}

	public String getUnit() {
		switch (unitMode) {
			case 6:
				return kwName;
			case 7:
				return hpName;
			default:
				return psName;
		}
	}

	public String getName() {
		return getUnit();
	}

	public String getUnitName() {
		return getUnit();
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * The cycle is PS, kW, hp and back to PS.
	 */
	public void toggleUnit() {
		// Only stores the next code through saveValue; a code outside 5 to 7 restarts the cycle at
		// 5.
		saveValue(unitMode == 5 ? 6 : unitMode == 6 ? 7 : 5);
	}
}
