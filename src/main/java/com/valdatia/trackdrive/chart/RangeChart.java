/*
 * Plots torques against a scale that throttleUnit converts before ScaleChart stores it, so the
 * labels built from yScale and the division in normalizedValue both use the converted value.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class RangeChart extends ScaleChart {
	public RangeChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, AppBase.getPrefs().throttleUnit.toScale(scale));
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().throttleUnit.formatLabel(yScale, 10);
		s[1] = AppBase.getPrefs().throttleUnit.formatLabel(yScale / 2f, 5);
		s[2] = "0";
		s[3] = AppBase.getPrefs().throttleUnit.getUnit();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().throttleUnit.format(data.torques[s]);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.torques[s];
		// A torque above the converted scale is clamped to the top edge.
		return temp / scale;
	}
}
