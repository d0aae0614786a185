/*
 * Draws a bar gauge whose labels switch with the isInG setting and colours samples by the
 * magnitude of accelX. The labels are recomputed on every draw, and colours always divide by
 * maxValue.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class AbsValueGauge extends Gauge {
	private String middleLabel,bottomLabel,topLabel;
	/**
	 * Fixed divisor in colorFor, whatever the label set. For example, an accelX of -6 gives 6/12 =
	 * 0.5, which is the yellow midpoint.
	 */
	private float maxValue = 12f; 

	@Override
	public void update() {
		bottomLabel = "0";
		
		if (AppBase.getPrefs().pressurePref.isInG()){
			middleLabel = "0,6";
			topLabel = "1,2";
		} else {
			middleLabel = "6";
			topLabel = "12";
		}
	}
	
	@Override
	public void draw(Canvas canvas){
		super.drawDefaultBar(canvas, AppBase.getPrefs().pressurePref.getTitle());

		// Runs after the bar is drawn but before the labels, so each draw picks up a unit change
		// made since the last frame.
		update();
		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}

	@Override
	public int colorFor(TrackSession session, int index) {
		final float fract = Math.abs(session.accelX[index] / maxValue);
		return super.colorForFraction(fract);
	}
	
}
