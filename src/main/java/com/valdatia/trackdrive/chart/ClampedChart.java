/*
 * Plots speeds against a scale that headingUnit rounds before ScaleChart stores it, so the top and
 * middle labels built from that rounded value match where samples land.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class ClampedChart extends ScaleChart {
	public ClampedChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, AppBase.getPrefs().headingUnit.roundValue(scale, 10));
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().headingUnit.formatRounded(yScale, 10);
		s[1] = AppBase.getPrefs().headingUnit.formatRounded(yScale / 2f, 5);
		s[2] = "0";
		s[3] = AppBase.getPrefs().headingUnit.getUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().headingUnit.format(data.speeds[s]);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.speeds[s];
		// Divides by the rounded scale, so a speed equal to it reaches the top; larger speeds are
		// clamped there by ScaleChart.
		return temp / scale;
	}
}
