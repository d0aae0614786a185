/*
 * Plots the packet's torque on a dial from 0 to the car's maximum torque, which is read once in
 * the constructor. Title and text are formatted by the count unit preferences. Like AuxScale, it
 * requests its data by adding 12 to pids and is drawn highlighted.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

/**
 * Torque reading scaled from 0 up to the car's maximum torque. It is enabled whenever the adapter
 * is available.
 */
public class CountScale extends DialScale {
	private final String title;
	boolean enabled = false;
	int maxValue;

	public CountScale(Context c, CarObject car) {
		super(16);
		enabled = car.getAdapter().isValid();
		// Stored as an int and never refreshed, so a later change to the car's torque keeps the
		// old range until a new scale is built.
		maxValue = car.getMaxTorque();
		title = c.getString(R.string.torque);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		pids.add(12);
	}

	@Override
	public float readValue(BtPacket packet) {
		return (float) packet.getTorque();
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
	public boolean isHighlighted() {
		return true;
	}

	@Override
	public String getTitle() {
		return AppBase.getPrefs().countUnits.getUnit();
	}

	@Override
	public String getUnit() {
		// Uses the same formatter as getCaption, so the header and the caption share one unit.
		return AppBase.getPrefs().countUnits.format((float) nearestExtreme());
	}

	@Override
	public double getMax() {
		return maxValue;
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
		return null;
	}

	@Override
	public double getTarget() {
		return 0;
	}

	@Override
	public String getCaption() {
		return AppBase.getPrefs().countUnits.format((float) getValue());
	}
}
