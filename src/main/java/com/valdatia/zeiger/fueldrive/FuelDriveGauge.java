/*
 * Displays the consumption figure from the consumption preferences on a dial whose scale runs from
 * 40 down to 0. setValue2 negates each reading so the needle stays between -40 and 0, and the
 * caption and unit text negate it back. An infinite reading is pinned to the minimum and shown as
 * "40+".
 */
package com.valdatia.zeiger.fueldrive;

import app.ui2.ViewUtils;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial;

/**
 * Fuel gauge on a reversed scale from 40 down to 0.
 */
public class FuelDriveGauge extends FuelDataType {

	private static final String[] scaleLabels = {"40", "35", "30", "25", "20", "15", "10", "5", "0"};

	@Override
	public String formatValue(double delta_s, double delta_m, double delta_l) {
		double mpg = AppBase.getPrefs().consumption.calcMpg(delta_m, delta_l);
		if (mpg == Double.POSITIVE_INFINITY) {
			return "40+";
		} else {
			return ViewUtils.decimalFormat.format(mpg).replace(",", ".");
		}
	}

	@Override
	public void setValue2(double value) {
		// NaN and negative readings skip setValue and only call syncValue.
		if ((Double.isNaN(value)) || (value < 0)) {
			syncValue();
			return;
		}

		// Example: a reading of 25 is stored as -25, and getCaption turns it back into "25".
		if (Double.isInfinite(value))
			setValue(getMin());
		else
			setValue(-value);
	}

	@Override
	public double getTarget() {
		return 0.0;
	}

	@Override
	public String getTitle() {
		return AppBase.getPrefs().consumption.getTitle();
	}

	@Override
	public String getUnit() {
		if (nearestExtreme() == getMin()) {
			return "40+";
		} else {
			return ViewUtils.decimalFormat.format(-nearestExtreme()).replace(",", ".");
		}
	}

	@Override
	public double getMax() {
		return 0;
	}

	@Override
	public double getMin() {
		return -40;
	}

	@Override
	public Dial.ScaleType getScale() {
		return Dial.ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		return scaleLabels;
	}

	@Override
	public String getCaption() {
		if (getValue() == getMin()) {
			return "40+";
		} else {
			return ViewUtils.decimalFormat.format(-getValue()).replace(",", ".");
		}
	}
}
