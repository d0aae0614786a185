/*
 * Plots gears divided by scale when scale is positive; otherwise every sample sits on the zero
 * line and shows as dashes.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class ToggleChart extends ScaleChart {
	boolean positive;

	public ToggleChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		// Set here because createLabels runs inside the ScaleChart constructor; positive has no
		// initializer, so this value survives the subclass constructor.
		positive = yScale <= 0 ? false : true;
		String[] s = new String[4];
		s[0] = positive ? AppBase.getPrefs().dataFlagUnit.format((byte) yScale) : "-";
		s[1] = "";
		s[2] = "-";
		s[3] = AppBase.getPrefs().dataFlagUnit.getUnit();
		return s;
	}

	@Override
	String formatValue(int s) {
		if (positive) return AppBase.getPrefs().dataFlagUnit.format(data.gears[s]);
		return "---";
	}

	@Override
	float normalizedValue(int s) {
		if (positive) return (float) data.gears[s] / scale;
		return 0;
	}
}
