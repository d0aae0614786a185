/*
 * Shows the packet's oil temperature on a dial, enabled only when engine info reports firstPid92
 * above zero at construction. Range, labels and target branch on the temperature unit code. With
 * 42 the values -40, 120 and 0 are used directly. Otherwise the matching values -40, 280 and 0
 * from the second label set go through toBaseUnit. Title, header and caption all come from the
 * temperature unit preferences, so they follow the chosen unit.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class OilTempScale extends DialScale {
	private final String title;
	/**
	 * Set only in the constructor.
	 */
	boolean enabled = false;
	private static final String[] celsiusLabels = { "-40", "-20", "0", "20", "40", "60", "80", "100", "120" };
	/**
	 * Spaced 40 apart, against 20 in the first set; both have nine entries starting at -40.
	 */
	private static final String[] fahrenheitLabels = { "-40", "0", "40", "80", "120", "160", "200", "240", "280" };

	public OilTempScale(Context c, CarObject car) {
		super(5);
		enabled = car.getEngineInfo().firstPid92() > 0;
		title = c.getString(R.string.oil_temp);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(16); // flag 16 orders the oil temperature (PID 0x5C); 6 is the manifold pressure
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getOilTemp();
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
			return 120;
		else
			return AppBase.getPrefs().tempUnits.toBaseUnit(280f);
	}

	@Override
	public double getMin() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return -40;
		else
			return AppBase.getPrefs().tempUnits.toBaseUnit(-40f);
	}

	@Override
	public ScaleType getScale() {
		return ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return celsiusLabels;
		else
			return fahrenheitLabels;
	}

	@Override
	public double getTarget() {
		if (AppBase.getPrefs().tempUnits.getUnitCode() == 42)
			return 0;
		else
			return AppBase.getPrefs().tempUnits.toBaseUnit(0f);
	}

	@Override
	public String getCaption() {
		return AppBase.getPrefs().tempUnits.format((float) getValue());
	}
}
