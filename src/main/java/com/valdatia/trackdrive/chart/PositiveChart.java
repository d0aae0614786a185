package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class PositiveChart extends ScaleChart {
	public PositiveChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().elevationPref.isInG() ? "+1,2" : "+12";
		s[1] = AppBase.getPrefs().elevationPref.isInG() ? "+0,6" : "+6";
		s[2] = "0";
		s[3] = AppBase.getPrefs().elevationPref.getUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		float temp = data.accelY[s];
		// Matches normalizedValue, which draws negatives at zero.
		if (temp < 0) {
			return "0";
		}
		return "+" + AppBase.getPrefs().elevationPref.format(temp);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.accelY[s];
		// Negative values sit on the zero line; 12 is full height to match the "+12" label,
		// so 6 lands on the midline.
		return temp < 0 ? 0 : temp / 12;
	}
}
