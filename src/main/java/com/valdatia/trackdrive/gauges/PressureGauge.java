/*
 * Scales its bar to the value returned by the session car's getKw and colours each sample's powers
 * entry as a fraction of that scale. The scale is fetched once and then cached, while the labels
 * are reformatted on every update, so unit changes apply at the next draw.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class PressureGauge extends Gauge {
	
	
	private TrackSession data;
	private String bottomLabel,middleLabel,topLabel;
	private float scale;
	
	public PressureGauge(TrackSession data){
		bottomLabel = "-";
		middleLabel = "-";
		topLabel = "-";
		// A negative value means the scale has not been fetched yet. colorFor divides by it, so it
		// gives usable fractions only after update has run with a car set.
		scale = -1f;
		this.data = data;
	}
	
	@Override
	public void update() {
		if (scale < 0f) { 
			// With no car the labels keep their "-" placeholders, and the next update tries again.
			if(data.car==null)return;
			scale = data.car.getKw();
		}
		
		bottomLabel = "0";
		middleLabel = AppBase.getPrefs().pressure.formatLabel(scale/2f,5);
		topLabel = AppBase.getPrefs().pressure.formatLabel(scale,10);	
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawDefaultBar(canvas, AppBase.getPrefs().pressure.getLabel());
		
		update();
		
		canvas.drawText(topLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(middleLabel,textX,middleTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(bottomLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
	}
	
	@Override
	public int colorFor(TrackSession session, int index) {
		final float fract = session.powers[index] / scale;
		return super.colorForFraction(fract);
	}
	
}
