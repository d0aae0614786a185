/*
 * Reads the packet's load into a fixed 0 to 100 dial, requested by adding 14 to flags. The title
 * is always "%" and numbers are printed whole.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

/**
 * Shows the calculated engine load from 0 to 100 and is enabled only when engine info reports
 * that PID (0x04).
 */
public class PercentScale extends DialScale {
	private final String title;
	boolean enabled = false;
	/**
	 * Blank strings leave every other tick unlabelled. With nine entries over 0 to 100 each step
	 * is 12.5, so only 0, 25, 50, 75 and 100 get text.
	 */
	private static final String[] percentLabels = { "0", "", "25", "", "50", "", "75", "", "100" };

	public PercentScale(Context c, CarObject car) {
		super(1);
		enabled = car.getEngineInfo().firstPid4() > 0;
		title = c.getString(R.string.percent);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(14);
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getLoad();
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
		return "%";
	}

	@Override
	public String getUnit() {
		// Whole-number format, so a value such as 62.5 is shown with no decimals.
		return ViewUtils.wholeFormat.format(nearestExtreme());
	}

	@Override
	public double getMax() {
		return 100;
	}

	@Override
	public double getMin() {
		return 0;
	}

	@Override
	public ScaleType getScale() {
		return ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		return percentLabels;
	}

	@Override
	public double getTarget() {
		// Target at zero, the bottom of the range.
		return 0;
	}

	@Override
	public String getCaption() {
		return ViewUtils.wholeFormat.format(getValue());
	}
}
