/*
 * Plots throttles on a fixed 0 to 100 axis whatever scale is passed in; slopeUnits supplies the
 * unit label and the value text.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class PercentChart extends ScaleChart {
	public PercentChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = "100";
		s[1] = "50";
		s[2] = "0";
		s[3] = AppBase.getPrefs().slopeUnits.getUnit();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().slopeUnits.format(data.throttles[s]);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.throttles[s];
		// Example: 40 gives 0.4 of the height, and values outside 0 to 100 are clamped by
		// ScaleChart.
		return temp / 100f;
	}
}
