/*
 * Drives a dial from the packet's air pressure, turning each reading into bar by dividing by 1000
 * and passing the -1000 marker through unchanged. Range, labels, titles and text all branch on
 * whether the pressure unit code is 44. With 44 the scale runs 0.7 to 1.1 against labels 700 to
 * 1100, and text is shown multiplied by 1000. Otherwise the endpoints 10 and 18 go through
 * toBasePressure, and text goes through formatPressure.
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

public class AbsolutePressureScale extends DialScale {
	private static final String[] mbarLabels = { "700", "750", "800", "850", "900", "950", "1000", "1050", "1100" };
	private static final String[] barLabels = { "10", "11", "12", "13", "14", "15", "16", "17", "18" };
	private final String title;
	boolean enabled = false;

	public AbsolutePressureScale(Context c, CarObject car) {
		super(9);
		// Checked once here, so a later change in the car's engine info does not enable or disable
		// this scale.
		enabled = car.getEngineInfo().firstPid51() > 0;
		title = c.getString(R.string.abs_airpressure);
	}

	@Override
	public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		flags.add(10); // the barometric pressure (PID 0x33); flag 8 is the fuel rail pressure
	}

	@Override
	public float readValue(BtPacket packet) {
		// The marker is tested before dividing, so it stays -1000 instead of becoming -1.0; a
		// reading of 1013 gives 1.013.
		return (packet.getAirPressure() == -1000) ? -1000 : packet.getAirPressure() / 1000f;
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
		return (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) ? "mbar" : "psi";
	}

	@Override
	public String getUnit() {
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44)
			return ViewUtils.wholeFormat.format(nearestExtreme() * 1000);
		else
			return AppBase.getPrefs().pressureUnits.formatPressure((float) nearestExtreme());
	}

	@Override
	public double getMax() {
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44)
			return 1.1f;
		else
			return AppBase.getPrefs().pressureUnits.toBasePressure(18f);
	}

	@Override
	public double getMin() {
		if (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44)
			return 0.7f;
		else
			return AppBase.getPrefs().pressureUnits.toBasePressure(10f);
	}

	@Override
	public ScaleType getScale() {
		return ScaleType.vier_acht;
	}

	@Override
	public String[] getScaleLabels() {
		return (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) ? mbarLabels : barLabels;
	}

	@Override
	public double getTarget() {
		// The target sits at the bottom of whichever range getMin picks for the current unit.
		return getMin();
	}

	@Override
	public String getCaption() {
		return (AppBase.getPrefs().pressureUnits.getPressureUnit() == 44) ? ViewUtils.wholeFormat.format(getValue() * 1000) : AppBase.getPrefs().pressureUnits.formatPressure((float) getValue());
	}
}
