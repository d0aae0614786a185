/*
 * Plots a fuel-efficiency fraction that fuelUnit derives from the consumption and fuel-flow
 * samples at the same index; fuelUnit also supplies the axis labels, taken from its scale values
 * in reverse order.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class DualChart extends ScaleChart {
	public DualChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		// Entry 2 labels the top and entry 0 the zero line, so getScaleValues must return at least
		// three values.
		s[0] = AppBase.getPrefs().fuelUnit.getScaleValues()[2];
		s[1] = AppBase.getPrefs().fuelUnit.getScaleValues()[1];
		s[2] = AppBase.getPrefs().fuelUnit.getScaleValues()[0];
		s[3] = AppBase.getPrefs().fuelUnit.getFuelUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().fuelUnit.formatEfficiency(
				data.consumptions[s], data.fuelFlows[s]
		);
	}

	@Override
	float normalizedValue(int s) {
		// The fraction comes from consumption and fuel flow, clamped to 0..1.
		return AppBase.getPrefs().fuelUnit.fuelEfficiencyFraction(
				data.consumptions[s], data.fuelFlows[s]
		);
	}
}
