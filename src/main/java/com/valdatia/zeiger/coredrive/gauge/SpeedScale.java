/*
 * Shows the packet's speed in km/h on a dial that starts at zero, requested by adding 3 to flags.
 * It is enabled only when firstPid13 is above zero. The readings stay in km/h. When the speed
 * units are not metric, only the top end is converted, via milesToKm(160.0), and the mph labels
 * are shown instead.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class SpeedScale extends DialScale {
	private final String title;
	boolean enabled = false;
	private static final String[] kmhLabels = { "0", "35", "70", "105", "140", "175", "210", "245", "280" };
	/**
	 * Both sets hold nine entries: 35 km/h apart up to 280 and 20 mph apart up to 160.
	 */
	private static final String[] mphLabels = { "0", "20", "40", "60", "80", "100", "120", "140", "160" };

	public SpeedScale(Context c, CarObject car) {
		super(4);
		enabled = car.getEngineInfo().firstPid13() > 0;
		title = c.getString(R.string.speed);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(3);
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getSpeedKmh();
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
		return AppBase.getPrefs().speedUnits.getUnitName();
	}

	@Override
	public String getUnit() {
		return AppBase.getPrefs().speedUnits.format((float) nearestExtreme());
	}

	@Override
	public double getMax() {
		if (AppBase.getPrefs().speedUnits.isMetric())
			return 280;
		else
			return AppBase.getPrefs().speedUnits.milesToKm(160.0);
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
		if (AppBase.getPrefs().speedUnits.isMetric())
			return kmhLabels;
		else
			return mphLabels;
	}

	@Override
	public double getTarget() {
		return 0;
	}

	@Override
	public String getCaption() {
		// Formatting is left to the speed unit preferences, the same as the header in getUnit.
		return AppBase.getPrefs().speedUnits.format((float) getValue());
	}
}
