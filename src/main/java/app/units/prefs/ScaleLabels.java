package app.units.prefs;

import android.content.Context;

import app.core.car.R;

public class ScaleLabels {
	String first, second, third;

	public ScaleLabels(Context context) {
		first = context.getString(R.string.v_val_600);
		second = context.getString(R.string.v_val_300);
		third = context.getString(R.string.v_val_0);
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

	public String formatSignedRounded(float number) {
		return number < 0 ? "-" : Integer.toString(Math.round(number));

	}
}
