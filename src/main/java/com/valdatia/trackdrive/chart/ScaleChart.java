/*
 * Precomputes a screen y for every sample once at construction, then draws a window of line
 * segments around a chosen index. Subclasses supply four labels (top, middle, zero and unit)
 * through createLabels and a 0 to 1 height per sample through normalizedValue. createLabels runs
 * from this constructor, before any subclass field initializer or constructor body.
 */
package com.valdatia.trackdrive.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valdatia.trackdrive.analysis.TrackSession;

public abstract class ScaleChart {
	final TrackSession data;
	private final Rect bounds;
	float[] points;
	final float scale;
	private final int count;
	final String topLabel;
	final String midLabel;
	final String zeroLabel;
	final String unitLabel;

	public ScaleChart(Rect bounds, TrackSession data, int count, float scale) {
		this.bounds = bounds;
		this.data = data;
		this.count = count;
		this.scale = scale;
		String[] labels = createLabels(scale);
		this.topLabel = labels[0];
		this.midLabel = labels[1];
		this.zeroLabel = labels[2];
		this.unitLabel = labels[3];
		int height = bounds.height();
		// Screen y position of every sample, measured up from the bottom edge
		points = new float[Math.max(0, count)];
		for (int i = 0; i < count; i++) {
			this.points[i] = bounds.bottom - (height * normalize(i));
		}
	}

	private float normalize(int s) {
		s = Math.max(0, Math.min(count, s));
		float f = normalizedValue(s);
		f = Math.max(0, Math.min(1, f));
		return f;
	}

	abstract String[] createLabels(float yScale);

	abstract float normalizedValue(int s);

	abstract String formatValue(int s);

	void drawSeries(Canvas canvas, int i, int spacing, Paint paint) {
		int inc = spacing * 2;
		// Example: a width of 400 and spacing of 5 give 20-pixel segments, 20 of them, starting 10
		// samples before i so that i sits near the centre.
		int num = bounds.width() / inc;
		int start = i - (num / 2);
		for (int s = 0; s < num; ++s) {
			int index = start + s;
			if (index < 0)
				continue;
			// Stops one short of the end because each segment also reads points[index + 1].
			if (index >= points.length - 1)
				return;
			canvas.drawLine(s * inc, points[index], (s + 1) * inc, points[index + 1], paint);
		}
	}
}
