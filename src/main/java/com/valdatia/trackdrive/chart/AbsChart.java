/*
 * Plots the magnitude of accelX samples on a fixed 0 to 12 axis; pressurePref's isInG flag picks
 * the label text, and pressurePref formats each value.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class AbsChart extends ScaleChart {
	public AbsChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().pressurePref.isInG() ? "1,2" : "12";
		s[1] = AppBase.getPrefs().pressurePref.isInG() ? "0,6" : "6";
		s[2] = "0";
		s[3] = AppBase.getPrefs().pressurePref.getUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().pressurePref.format(data.accelX[s]);
	}

	@Override
	float normalizedValue(int s) {
		// The sign is dropped, so -3 and 3 both give 0.25, and ScaleChart clamps anything beyond
		// 12 to the top edge.
		return Math.abs(data.accelX[s]) / 12f;
	}
}
