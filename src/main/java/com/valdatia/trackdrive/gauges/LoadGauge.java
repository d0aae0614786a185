/*
 * Draws a fixed 0/50/100 bar and colours each sample by its throttles value out of 100. The title
 * is read from preferences once, at construction, so a later change to slopeUnits shows only in a
 * new instance.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class LoadGauge extends Gauge {

	private String title;
	private float maxValue = 100f;
	private String bottomLabel="0",middleLabel="50",topLabel="100";
	
	public LoadGauge(){
		title = AppBase.getPrefs().slopeUnits.getLabel();
	}
	
	@Override
	public void update() {
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawDefaultBar(canvas, title);
		
		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}

	@Override
	public int colorFor(TrackSession session, int index) {
		// Reads the byte unsigned. For example, 75 gives 0.75, and values above 100 are clamped to
		// red by colorForFraction.
		final float fract = (session.throttles[index] & 0xFF) / maxValue;
		return super.colorForFraction(fract);
	}

}
