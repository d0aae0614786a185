/*
 * Shows the packet's fuel pressure on a dial whose range, labels and text depend on two switches.
 * One is metric, set once as the opposite of isPetrol; the other is whether the pressure unit code
 * is 44. With 44 the raw readings are used against maxima of 2400 or 400. Otherwise 40000 or 6000
 * is passed through toBasePressure, and metric text is divided by 1000 before formatting. Data
 * comes from adding 8 to flags, and the dial is enabled only when firstPid34 is above zero.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;
import com.valdatia.drivedeck.home.R;
import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class PressureScale extends DialScale {
	private static final String[] barLabels = { "0", "50", "100", "150", "200", "250", "300", "350", "400" };
	private static final String[] psiHighLabels = { "0", "300", "600", "900", "1200", "1500", "1800", "2100", "2400" };
	private static final String[] kpaLabels = { "0", "750", "1500", "2250", "3000", "3750", "4500", "5250", "6000" };
	private static final String[] psiLowLabels = { "0", "5", "10", "15", "20", "25", "30", "35", "40" };
	/**
	 * True for any car that is not petrol; read once in the constructor.
	 */
	boolean metric;
	boolean enabled = false;
	private final String title;

	public PressureScale(Context c, CarObject car) {
		super(7);
		metric = !car.isPetrol();
		enabled = car.getEngineInfo().firstPid34() > 0;
		title = c.getString(R.string.airpressure);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(8); // the fuel rail pressure (PID 0x22); flag 10 is the barometric pressure
	}

	@Override
	public float readValue(BtPacket packet) {
		return packet.getFuelPressure();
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
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44)
			return "bar";
		else
			return (metric) ? "x1000 psi" : "psi";
	}

	@Override
	public String getUnit() {
		String result;
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) {
			// Printed as a whole number with no unit conversion.
			result = ViewUtils.wholeFormat.format(nearestExtreme());
		} else {
			if (metric)
				result = AppBase.getPrefs().pressureUnits.formatPressure((float) (nearestExtreme() / 1000.0));
			else
				result = AppBase.getPrefs().pressureUnits.formatPressure((float) nearestExtreme());
		}
		return result;
	}

	@Override
	public double getMax() {
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) {
			// Paired with getScaleLabels: 2400 goes with psiHighLabels stepping 300, and 400 with
			// barLabels stepping 50.
			return metric ? 2400 : 400;
		} else {
			// The endpoint is passed through toBasePressure; psiLowLabels step 5 for metric and
			// kpaLabels step 750 otherwise.
			float kPa = (metric) ? 40000 : 6000;
			return AppBase.getPrefs().pressureUnits.toBasePressure(kPa);
		}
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
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) {
			// Picked by the same two tests as getMax.
			return metric ? psiHighLabels : barLabels;
		} else {
			return metric ? psiLowLabels : kpaLabels;
		}
	}

	@Override
	public double getTarget() {
		return getMin();
	}

	@Override
	public String getCaption() {
		String result;
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) {
			result = ViewUtils.wholeFormat.format(getValue());
		} else {
			if (metric)
				result = ViewUtils.decimalFormat.format(AppBase.getPrefs().pressureUnits.toDisplayPressure((float) (getValue() / 1000.0)))
						.replace(",", ".");
			else
				result = ViewUtils.wholeFormat.format(AppBase.getPrefs().pressureUnits.toDisplayPressure((float) getValue()));
		}
		return result;
	}
}
