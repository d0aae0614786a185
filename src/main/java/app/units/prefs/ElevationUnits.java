/*
 * Formats acceleration in m/s² or g, depending on the code stored under its key, and fills evenly
 * spaced scale labels. The public constructor uses the longitudinal key with default code 3. The
 * package-private one lets a subclass supply another key, default and label while sharing all the
 * formatting.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;

/**
 * Unit of the longitudinal acceleration (key "pref_Laengsbeschleunigung"). Values are passed in
 * m/s² and shown in m/s² (code 3) or in g (code 4).
 */
public class ElevationUnits extends ModeUnits {

	static final float GRAVITY = 9.80665f;

	private final String msName;
	private final String gName;
	private final String label;
	private final String accelerationLabel;
	private final String brakingLabel;

	public ElevationUnits(Context context) {
		this(context, "pref_Laengsbeschleunigung", 3, R.string.units_longitudinal);
	}

	ElevationUnits(Context context, String key, int defaultMode, int labelId) {
		// 3 is m/s² and 4 is g, the codes getUnitLabel uses.
		super(key, defaultMode);
		msName = context.getString(R.string.u_mps);
		gName = context.getString(R.string.u_mm_per_ms);
		label = context.getString(labelId);
		accelerationLabel = context.getString(R.string.units_acceleration);
		brakingLabel = context.getString(R.string.units_braking);
	}

	public boolean isInG() {
		return unitMode == 4;
	}

	public boolean isMetric() {
		return !isInG();
	}

	public void toggleUnit() {
		saveValue(isInG() ? 3 : 4);
	}

	/**
	 * The sign is kept; callers that show a magnitude pass the absolute value.
	 */
	public String format(float ms2) {
		// g is shown with two decimals and m/s² with one; for example, 4.9 m/s² is about 0.5 g.
		return isInG() ? ViewUtils.twoDecimalFormat.format(ms2 / GRAVITY) : ViewUtils.oneDecimalFormat.format(ms2);
	}

	public String formatValue(float ms2) {
		return format(ms2);
	}

	public String getUnit() {
		return isInG() ? gName : msName;
	}

	public String getSymbol() {
		return getUnit();
	}

	public String getUnitName() {
		return getUnit();
	}

	public String getTitle() {
		return getUnit();
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}

	public String getAccelerationLabel() {
		return accelerationLabel;
	}

	public String getBrakingLabel() {
		return brakingLabel;
	}

	/**
	 * Fills evenly spaced labels from 0 to 12 m/s², or from 0 to 1.2 g, and returns the top of
	 * the scale in m/s².
	 */
	public float fillScale(String[] scaleValues) {
		// Needs at least two entries: with one, steps is 0 and the m/s² branch divides by zero,
		// and with none the loop is skipped. The m/s² labels use integer division. Five entries
		// give 0, 3, 6, 9, 12; eight entries give 0, 1, 3, 5, 6, 8, 10, 12.
		int steps = scaleValues.length - 1;
		for (int n = 0; n < scaleValues.length; n++) {
			scaleValues[n] = isInG() ? ViewUtils.oneDecimalFormat.format(1.2f * n / steps)
					: Integer.toString(12 * n / steps);
		}
		// In g the top is 1.2 × 9.80665, about 11.77 m/s², so readings in m/s² plot against the
		// 1.2 g label.
		return isInG() ? 1.2f * GRAVITY : 12f;
	}
}
