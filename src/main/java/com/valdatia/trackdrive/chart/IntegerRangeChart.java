/*
 * Plots altitudes between bounds taken from the trip's minimum and maximum altitude. createLabels
 * runs inside the ScaleChart constructor, so min and span are set before the first normalizedValue
 * call.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TripStats;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class IntegerRangeChart extends ScaleChart {
	int min, max, span;

	public IntegerRangeChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	protected String[] createLabels(float scale) {
		TripStats stats = data.worker;
		// Widen the bounds to the surrounding tens; the span is at least 100
		max = stats.maxAlt + (10 - stats.maxAlt % 10);
		min = stats.minAlt - stats.minAlt % 10 - 10;
		span = max - min;
		if (span < 100) span = 100;
		String[] labels = new String[4];
		labels[0] = Integer.toString(min + span);
		labels[1] = Integer.toString(min + span / 2);
		labels[2] = Integer.toString(min);
		labels[3] = AppBase.getPrefs().altitudeUnit.getUnit();
		return labels;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().altitudeUnit.format(data.altitudes[s]);
	}

	@Override
	float normalizedValue(int s) {
		return (data.altitudes[s] - min) / span;
	}
}
