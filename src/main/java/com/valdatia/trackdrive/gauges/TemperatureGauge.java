/*
 * Scales its bar to the session overlay's maxSpeed and colours each sample's speeds entry as a
 * fraction of it. update re-reads that maximum and reformats the labels on each draw, and colorFor
 * uses whatever value the last update left.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class TemperatureGauge extends Gauge {
		
	private TrackSession data;
	private String bottomLabel,middleLabel,topLabel;
	/**
	 * Stays 0 until the first update, and colorFor divides by it.
	 */
	private float value;
	
	public TemperatureGauge(TrackSession data){
		value = 0f;
		this.data = data;
	}
	
	@Override
	public void update() {
		value = data.overlay.maxSpeed;
				
		// The top label is formatted from the full maximum with 10 as the second argument, and the
		// middle from half with 5. For example, a maxSpeed of 180 is formatted as 180 and 90.
		topLabel = AppBase.getPrefs().temperature.formatRounded(value,10);
		middleLabel = AppBase.getPrefs().temperature.formatRounded(value/2f,5);
		bottomLabel = "0";
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawDefaultBar(canvas, AppBase.getPrefs().temperature.getTitle());
		
		update();
		
		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}

	@Override
	public int colorFor(TrackSession session, int index) {
		final float fract = session.speeds[index] / value;
		return super.colorForFraction(fract);
	}
	
}
