/*
 * Draws a green-white-red bar with fixed arrow labels and colours each sample from the turn flags
 * held in CurveDetector's static state, not from the TrackSession passed in. The labels and
 * gradient never change after construction, so update does nothing.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.analysis.CurveDetector;
import com.valdatia.trackdrive.analysis.TrackSession;

public class ShiftGauge extends Gauge {

	private String bottomLabel,middleLabel,topLabel;
	
	private final int neutralColor = Color.argb(255, 128, 128, 128);
	private String title;
	private final LinearGradient gradient;
	
	
	public ShiftGauge(){
		bottomLabel = "→";
		middleLabel = "⇧";
		topLabel = "←";

		int[]color = {0xFF00FF00,0xFFFFFFFF,0xFFFF0000};
		float[]position = {0,.5f,1};
		// Runs from barBottom to barTop: green at the bottom under "→", white at the middle, red
		// at the top under "←".
		gradient = new LinearGradient(barLeft, barBottom,barLeft,barTop,color,position,Shader.TileMode.CLAMP);	

		title = AppBase.getAppContext().getString(StringRes.shiftTitle);
	}
	
	@Override	
	public void update() {		
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawBar(canvas, gradient, title);
		
		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}
	
	@Override
	public int colorFor(TrackSession session, int index) {
		// Turn data is treated as unavailable until smoothedCurve is set, so every sample is grey.
		if(CurveDetector.smoothedCurve == null) return neutralColor;
		final float direction;
		// An index beyond turnFlags, or any other failure reading it, also falls back to grey
		// instead of throwing during drawing.
		try {
			direction = CurveDetector.turnFlags[index];
		}catch(ArrayIndexOutOfBoundsException e){
			return neutralColor;
		}catch(Exception e){
			return neutralColor;
		}
		final int bg_color;
		// Only exact -1 and 1 are coloured, red and green. Any other flag value, including 0,
		// stays grey.
		if (direction == -1){
			bg_color = Color.argb(255, 255, 0, 0);
		} else if (direction == 1){
			bg_color = Color.argb(255, 50, 255, 50);
		} else {
			bg_color = neutralColor;
		}
		return bg_color;
	}
}
