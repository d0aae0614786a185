/*
 * Turns fuel use into CO2 figures and keeps the display choice between g/km and kg/h under
 * pref_Verbrauch_Co2. Every conversion goes through gramsPerLitre, so the petrol flag alone picks
 * the factor. The conversions return fixed units whatever code is stored; the code only picks the
 * title.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

/**
 * Unit of the CO2 reading (key "pref_Verbrauch_Co2"): g/km (code 16) or kg/h (code 17). The
 * conversions take a petrol flag; petrol gives off 2370 g of CO2 per litre burnt, diesel 2650 g.
 */
public class GradeUnits extends ModeUnits {

	private final String gramsPerKmName;
	private final String kgPerHourName;

	public GradeUnits(Context context) {
		// 16 is g/km and 17 is kg/h, the codes getUnitLabel uses.
		super("pref_Verbrauch_Co2", 16);

		gramsPerKmName = context.getString(R.string.u_grade_liter);
		kgPerHourName = context.getString(R.string.u_speed_per_grade);
	}

	private static double gramsPerLitre(boolean petrol) {
		return petrol ? 2370 : 2650;
	}

	/**
	 * The selected code, 16 or 17.
	 */
	public int getSecondaryType() {
		return unitMode;
	}

	public void toggle() {
		// 16 becomes 17, and any other code becomes 16.
		saveValue(unitMode == 16 ? 17 : 16);
	}

	public String getTitle() {
		return unitMode == 16 ? gramsPerKmName : kgPerHourName;
	}

	/**
	 * l/100 km into g/km. Example: 8 l/100 km of petrol is 189.6 g/km.
	 */
	public double gramsPerKm(double litresPer100km, boolean petrol) {
		return litresPer100km / 100 * gramsPerLitre(petrol);
	}

	/**
	 * l/h into kg/h. Example: 10 l/h of diesel is 26.5 kg/h.
	 */
	public double kgPerHour(double litresPerHour, boolean petrol) {
		return litresPerHour * gramsPerLitre(petrol) / 1000;
	}

	/**
	 * g/km over a stretch of the given litres and metres. Returns 0 if no fuel was burnt and
	 * infinity if no distance was covered.
	 */
	public double gramsAt(double litres, double metres, boolean petrol) {
		// Litres are checked first, so no fuel over no distance gives 0, not infinity. Example:
		// 0.5 l of petrol over 5000 m is 237 g/km.
		return litres == 0 ? 0 : metres == 0 ? Double.POSITIVE_INFINITY : litres * gramsPerLitre(petrol) * 1000 / metres;
	}

	/**
	 * kg/h over a span of the given litres and seconds. Returns 0 if no fuel was burnt and
	 * infinity if no time passed.
	 */
	public double kgPerHourAt(double litres, double seconds, boolean petrol) {
		// Example: 0.1 l of diesel over 60 s is 0.265 kg, which is 15.9 kg/h.
		return litres == 0 ? 0 : seconds == 0 ? Double.POSITIVE_INFINITY : litres * gramsPerLitre(petrol) / 1000 * 3600 / seconds;
	}

	/**
	 * Grams of CO2 from the given litres.
	 */
	public double gramsFromFuel(double litres, boolean petrol) {
		return litres * gramsPerLitre(petrol);
	}
}
