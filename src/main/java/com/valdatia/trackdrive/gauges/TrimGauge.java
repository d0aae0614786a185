/*
 * Draws a four-label bar with its zero point below the middle and colours samples by accelY.
 * Non-positive values use the same green-yellow-red ramp as colorForFraction, scaled to -12, and
 * positive values get a separate blue-green tint scaled by 5. update switches the label text by
 * isInG before each draw, and the extra label rows are fixed in the constructor.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

public class TrimGauge extends Gauge{

	private final int lowerY;
	private final int midY;
	
	private String positiveLabel = "6";
	private String zeroLabel = "0";
	private String negativeLabel = "6";
	private String outerLabel = "12";
	
	private final LinearGradient gradient;
	

	public TrimGauge(){
		super();
		int h = (barBottom-barTop);

		// step height uses integer division
		midY = (int) (barTop + 3.5*(h/9));
		lowerY = (int) (barTop + (h/9)*6.5);

		int[]color = {0xFF33CCFF,0xFF336600,0xFFFFFF00,0xFFCC3300};
		float[]position = {0,.33f,.66f,1};
		// Runs from barBottom to barTop: light blue at the bottom, green at a third, yellow at two
		// thirds and red at the top.
		gradient = new LinearGradient(barLeft,barBottom,barLeft,barTop,color,position,Shader.TileMode.CLAMP);	
	}
	
	@Override
	public void update() {
		if(AppBase.getPrefs().elevationPref.isInG()){
			positiveLabel = "+0,6";
			negativeLabel = "-0,6";
			outerLabel = "-1,2"; 
		} else {
			positiveLabel = "+6";
			negativeLabel = "-6";
			outerLabel = "-12"; 
		} 
	}
	
	@Override
	public void draw(Canvas canvas){
		super.drawBar(canvas, gradient, AppBase.getPrefs().elevationPref.getTitle());
		update();
		// Reading down the bar: outerLabel at the top, negativeLabel at midY, zeroLabel at lowerY
		// and positiveLabel at the bottom.
		canvas.drawText(positiveLabel,textX,bottomTextY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(zeroLabel,textX,lowerY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(negativeLabel,textX,midY,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText(outerLabel,textX,topTextY,DisplayStyles.whiteLeftTextPaint);
	}
	
	@Override
	public int colorFor(TrackSession session, int index) {
		final float temp = session.accelY[index];
		
		final int color;
		
		if (temp <= 0) {
			// temp is at most 0 here, so feature is never negative. For example, -6 gives 0.5,
			// which is yellow (255,255,0), and -12 or below gives (205,55,0).
			final float feature = temp/-12f;
			final int Red,Green;
			
			if(feature<.5f){
				Red=(int)(400f*feature)+55;
				Green=(int)(300f*feature)+105;
			}
			else{
				float frac = (feature>1)?1:feature;
				Red=255+50-(int)(100f*frac);
				Green=455-(int)(400f*frac);
			}

			color = Color.argb(255, Red, Green, 0);
		} else {
			// For example, a temp of 2.5 gives a frac of 0.5 and the colour (55,155,75).
			float frac = temp/5;
			color = Color.argb(255, 55, 105+(int)(100f*frac), (int)(150f*frac));
		}
			
		return color;
	}
}
