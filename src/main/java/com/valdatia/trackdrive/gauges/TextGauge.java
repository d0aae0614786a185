/*
 * Draws a bar whose title, three scale labels and sample colours all come from the text preference
 * object on every call, so the gauge keeps no state of its own.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class TextGauge extends Gauge {

	
	public TextGauge(){
	}
	
	@Override
	public void update() {
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawDefaultBar(canvas, AppBase.getPrefs().text.getTitle());
		// Index 0 is the bottom label, 1 the middle and 2 the top, so the array needs at least
		// three entries.
		String[]s = AppBase.getPrefs().text.getScaleValues();
		canvas.drawText(s[2],textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(s[1],textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(s[0],textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);	
	}
	
	@Override
	public int colorFor(TrackSession session, int index) {
		// The preference object turns the consumption and fuel flow at the index into a fraction,
		// and colorForFraction clamps it to 0..1 before colouring.
		final float fract = AppBase.getPrefs().text.fuelEfficiencyFraction(session.consumptions[index], session.fuelFlows[index]);
		return super.colorForFraction(fract);
	}
}
