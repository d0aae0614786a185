package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;

public class ScaleLabels {
	String first, second, third;
	private final String label;

	public ScaleLabels(Context context) {
		first = context.getString(R.string.v_val_600);
		second = context.getString(R.string.v_val_300);
		third = context.getString(R.string.v_val_0);
		label = context.getString(R.string.units_rpm);
	}

	public String getFirst() {
		return first;
	}

	public String getSecond() {
		return second;
	}

	public String getThird() {
		return third;
	}

	// Fills evenly spaced labels up to the maximum rounded up to the step and returns that maximum
	public int fillScaleLabels(float maxValue, String[] scaleValues) {
		// Each of the length-1 intervals is a multiple of 500, so at least two labels are needed.
		// Example: 3 labels give step 1000, and a maximum of 1234 becomes 2000 with labels "0",
		// "1000", "2000".
		int step = (scaleValues.length - 1) * 500;
		int value = UnitSettings.roundUpToStepInt(maxValue, step);
		for (int n = 0; n < scaleValues.length; n++) {
			scaleValues[n] = Integer.toString(value * n / (scaleValues.length - 1));
		}
		return value;
	}

	/**
	 * Engine speed, rounded to whole revolutions per minute.
	 */
	public String format(float rpm) {
		return Integer.toString(Math.round(rpm));
	}

	/**
	 * Engine speed in thousands with one decimal, e.g. 2350 gives 2.4.
	 */
	public String formatScaled(float rpm) {
		return ViewUtils.oneDecimalFormat.format(rpm / 1000f);
	}

	public String getScaledUnitLabel() {
		return first;
	}

	public String getUnit() {
		return second;
	}

	public String getSymbol() {
		return second;
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}

	public String formatSignedRounded(float number) {
		return number < 0 ? "-" : Integer.toString(Math.round(number));

	}
}
