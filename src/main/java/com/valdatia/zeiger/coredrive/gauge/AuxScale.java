/*
 * Shows the packet's power in kW on a dial from 0 up to the car's PS rating converted to kW, with
 * the title and text produced by the aux unit preferences. It requests its data by adding 12 to
 * the pids set. It is enabled only when the car's adapter was valid at construction.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class AuxScale extends DialScale {
	private final String title;
	boolean enabled = false;
	double maxValue;

	public AuxScale(Context c, CarObject car) {
		super(15);
		enabled = car.getAdapter().isValid();
		// PS to kW
		maxValue = car.getPs() / 1.359622;
		title = c.getString(R.string.aux);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		// Adds to pids, not flags, so the flags set is left as it was passed in.
		pids.add(12);
	}

	@Override
	public float readValue(BtPacket packet) {
		return (float) packet.getPowerKw();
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
		// Overrides the default of false from DialScale.
		return true;
	}

	@Override
	public String getTitle() {
		return AppBase.getPrefs().auxUnits.getUnitName();
	}

	@Override
	public String getUnit() {
		return AppBase.getPrefs().auxUnits.format((float) nearestExtreme());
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
		// Returns null instead of a label array; the maximum here depends on the car.
		return null;
	}

	@Override
	public double getTarget() {
		return 0;
	}

	@Override
	public String getCaption() {
		return AppBase.getPrefs().auxUnits.format((float) getValue());
	}
}
