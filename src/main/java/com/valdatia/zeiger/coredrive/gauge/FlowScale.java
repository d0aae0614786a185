/*
 * Shows the packet's getKatTemp reading on a dial using the temperature unit preferences. It is
 * requested by adding 7 to flags and is enabled only when engine info reports firstPid60 above
 * zero. With unit code 42 the range is 200 to 1000 and lowLabels step by 100. Otherwise 400 and
 * 2000 are converted by toBaseUnit, and highLabels step by 200. The target is the lower end of the
 * range.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class FlowScale extends DialScale {
	private static final String[] lowLabels = { "200", "300", "400", "500", "600", "700", "800", "900", "1000" };
	/**
	 * Both sets hold nine entries whose first and last match the range ends picked in getMin and
	 * getMax.
	 */
	private static final String[] highLabels = { "400", "600", "800", "1000", "1200", "1400", "1600", "1800", "2000" };
	boolean enabled = false;
	private final String title;

	public FlowScale(Context c, CarObject car) {
		super(6);
		enabled = car.getEngineInfo().firstPid60() > 0;
		title = c.getString(R.string.flow);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(7);
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getKatTemp();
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
		return AppBase.getPrefs().tempUnits.getUnitLabel();
	}

	@Override
	public String getUnit() {
		return AppBase.getPrefs().tempUnits.format((float) nearestExtreme());
	}

	@Override
	public double getMax() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return 1000;
		else
			return AppBase.getPrefs().tempUnits.toBaseUnit(2000f);
	}

	@Override
	public double getMin() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return 200;
		else
			return AppBase.getPrefs().tempUnits.toBaseUnit(400f);
	}

	@Override
	public ScaleType getScale() {
		return ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return lowLabels;
		else
			return highLabels;
	}

	@Override
	public double getTarget() {
		// At the lower end of the range, so the target moves with the unit choice.
		return getMin();
	}

	@Override
	public String getCaption() {
		return AppBase.getPrefs().tempUnits.format((float) getValue());
	}
}
