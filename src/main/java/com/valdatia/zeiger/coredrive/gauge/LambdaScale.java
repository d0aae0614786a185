/*
 * Shows the packet's lambda on a reversed dial from 0.6 to 1.4 with a target of 1. normalize flips
 * the superclass result, and the labels run from 1.4 down to 0.6 to match. Values are shown with
 * two decimals and a point. The data is requested by adding 13 to flags, and the dial is enabled
 * only when firstPid36 is above zero.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class LambdaScale extends DialScale {
	private final String title, unit;
	boolean enabled = false;
	private static final String[] lambdaLabels = { "1.4", "1.3", "1.2", "1.1", "1", "0.9", "0.8", "0.7", "0.6" };

	public LambdaScale(Context c, CarObject car) {
		super(8);
		enabled = car.getEngineInfo().firstPid36() > 0;
		title = c.getString(R.string.lambda);
		unit = c.getString(R.string.labmdafrac);
		c.getString(R.string.rich);
		c.getString(R.string.lean);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(13);
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getLambda();
	}

	@Override
	public String getTitle2() {
		return title;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getTitle() {
		return unit;
	}

	@Override
	public double normalize(double absVal) {
		// Mirrors the position, so a superclass value of 0.25 becomes 0.75.
		return 1 - super.normalize(absVal);
	}

	@Override
	public String getUnit() {
		// Replacing the comma keeps a point in locales that format decimals with a comma, so
		// "0,95" becomes "0.95".
		return ViewUtils.twoDecimalFormat.format(nearestExtreme()).replace(",", ".");
	}

	@Override
	public double[] getNormalizedValues() {
		// reversed scale: swap the first and third value
		double[] data = super.getNormalizedValues();
		// Needs at least three entries; the array is modified and returned as it came from the
		// superclass.
		double temp = data[0];
		data[0] = data[2];
		data[2] = temp;
		return data;
	}

	@Override
	public double getMax() {
		return 1.4f;
	}

	@Override
	public double getMin() {
		return 0.6f;
	}

	@Override
	public ScaleType getScale() {
		return ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		return lambdaLabels;
	}

	@Override
	public double getTarget() {
		// 1 is the midpoint of 0.6 to 1.4, under the fifth label "1".
		return 1;
	}

	@Override
	public String getCaption() {
		return ViewUtils.twoDecimalFormat.format(getValue()).replace(",", ".");
	}
}
