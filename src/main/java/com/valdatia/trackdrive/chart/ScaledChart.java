/*
 * Plots powers against a scale that gearUnit converts before ScaleChart stores it; gearUnit
 * formats the labels from that converted value and from half of it.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Rect;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackSession;

public final class ScaledChart extends ScaleChart {
	public ScaledChart(Rect bounds, TrackSession data, int count, float scale) {
		super(bounds, data, count, AppBase.getPrefs().gearUnit.toScale(scale));
	}

	@Override
	String[] createLabels(float yScale) {
		String[] s = new String[4];
		s[0] = AppBase.getPrefs().gearUnit.formatLabel(yScale, 10);
		s[1] = AppBase.getPrefs().gearUnit.formatLabel(yScale / 2f, 5);
		s[2] = "0";
		s[3] = AppBase.getPrefs().gearUnit.getUnitName();
		return s;
	}

	@Override
	String formatValue(int s) {
		return AppBase.getPrefs().gearUnit.format(data.powers[s]);
	}

	@Override
	float normalizedValue(int s) {
		float temp = data.powers[s];
		// A power equal to the converted scale reaches the top, and larger values are clamped
		// there.
		return temp / scale;
	}
}
