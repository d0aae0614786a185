/*
 * Shows the packet's rpm on a fixed 0 to 8000 dial, requested by adding 1 to flags. It is enabled
 * only when firstPid12 is above zero. Title and text come from the scaled forms in the rpm unit
 * preferences.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class RpmScale extends DialScale {
	private final String title;
	boolean enabled = false;
	/**
	 * Labels count thousands: nine entries over 0 to 8000 put one every 1000, so "3" marks 3000.
	 */
	private static final String[] rpmLabels = { "0", "1", "2", "3", "4", "5", "6", "7", "8" };

	public RpmScale(Context c, CarObject car) {
		super(3);
		enabled = car.getEngineInfo().firstPid12() > 0;
		title = c.getString(R.string.rpm);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(1);
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getRpm();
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
		return AppBase.getPrefs().rpmUnits.getScaledUnitLabel();
	}

	@Override
	public String getUnit() {
		// Uses the same scaled formatter as the caption.
		return AppBase.getPrefs().rpmUnits.formatScaled((float) nearestExtreme());
	}

	@Override
	public double getMax() {
		return 8000;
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
		return rpmLabels;
	}

	@Override
	public double getTarget() {
		// Target at zero, the bottom of the range.
		return 0;
	}

	@Override
	public String getCaption() {
		return AppBase.getPrefs().rpmUnits.formatScaled((float) getValue());
	}
}
