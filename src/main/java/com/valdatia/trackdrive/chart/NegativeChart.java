package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class NegativeChart extends ScaleChart {
	public NegativeChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().elevationPref.isInG() ? "-1,2" : "-12";
		s[1] = AppBase.getPrefs().elevationPref.isInG() ? "-0,6" : "-6";
		s[2] = "0";
		s[3] = AppBase.getPrefs().elevationPref.getUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		float alt = data.accelY[s];
		// Same cut-off as normalizedValue.
		if (alt > 0) return "0";
		return "-" + AppBase.getPrefs().elevationPref.format(alt);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.accelY[s];
		// Mirror of the positive chart: positive values sit at zero, and -3 gives 0.25 of
		// the height against the "-12" top label.
		return temp > 0 ? 0 : -temp / 12;
	}
}
