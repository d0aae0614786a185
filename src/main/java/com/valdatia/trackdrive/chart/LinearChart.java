/*
 * Plots rpms against the given scale; fixQualityUnit formats the top label from the scale and the
 * middle label from half of it.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class LinearChart extends ScaleChart {
	public LinearChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, scale);
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().fixQualityUnit.format(yScale);
		s[1] = AppBase.getPrefs().fixQualityUnit.format(yScale / 2f);
		s[2] = "0";
		s[3] = AppBase.getPrefs().fixQualityUnit.getUnit();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().fixQualityUnit.format(data.rpms[s]);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.rpms[s];
		// A sample equal to scale reaches the top, and half of it lands on the midline.
		return temp / scale;
	}
}
