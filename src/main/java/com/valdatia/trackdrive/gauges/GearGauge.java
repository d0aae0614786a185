/*
 * Draws a gear bar split into eight solid colour bands, each labelled with its gear number, and
 * colours each sample by its gear. The band colours in the gradient and in colorFor are the same
 * fields, so the bar legend matches the map colours. All positions are fixed in the constructor,
 * and nothing changes afterwards.
 */
package com.valdatia.trackdrive.gauges;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.analysis.TrackSession;

public class GearGauge extends Gauge {

	String title;
	private LinearGradient gradient;


	private int tick1Y,tick2Y,tick3Y,tick4Y,tick5Y,tick6Y,tick7Y,tick8Y;
	
	/**
	 * Eight colours, one per gear from 1 to 8. colorOff is for gear 0 or unknown and does not
	 * appear in the bar.
	 */
	private int	
		colorOff = 0xff404040,
		colorRed	= 0xffff0000,
		colorOrange	= 0xffff9000,
		colorAmber = 0xffffc000,
		colorYellow = 0xffffff00,
		colorDim1 = 0xff90ff00,
		colorDim2 = 0xff40b030,
		colorDim3 = 0xff309020,
		colorDim4 = 0xff307090;

	public GearGauge(){
		title = AppBase.getAppContext().getString(StringRes.gearTitle);

		// Each colour appears twice. Its two stops bound a solid band, and the 1/31 gap between
		// one band's end and the next band's start blends the two.
		int[] colors = {
			colorRed,   colorRed,
			colorOrange,colorOrange,
			colorAmber, colorAmber,
			colorYellow,colorYellow,
			colorDim1,  colorDim1,
			colorDim2,  colorDim2,
			colorDim3,  colorDim3,
			colorDim4,  colorDim4};
		
		// Stops go in fours: gear n is solid from 4(n-1)/31 to (4n-1)/31, for example gear 2 from
		// 4/31 to 7/31.
		float[] position = {
				0f,           3f/31f,
				4f/31f,           7f/31f,
				8f/31f,               11f/31f,
				12f/31f,          15f/31f,
				16f/31f,          19f/31f,
				20f/31f,          23f/31f,
				24f/31f,          27f/31f,
				28f/31f,          1f};

		// Runs from barBottom up to barTop, so position 0, red for gear 1, is at the bottom.
		gradient = new  LinearGradient(super.barLeft, super.barBottom, super.barLeft,super.barTop,
				colors,position,Shader.TileMode.CLAMP);


		// the bar is split into 31 steps; each gear label sits inside its colour band
		float h = (barBottom-barTop)/31f;

		int y0 = barBottom;
		// Gear n's baseline sits at (4n-3)h above the bottom, inside its band. With h = 10 px,
		// gear 1 is 10 px up, in the 0..30 px red band, and gear 2 is 50 px up, in the 40..70 px
		// band.
		int y1 = (int)(y0 - 1f*h);
		int y2 = (int)(y0 - 5f*h);
		int y3 = (int)(y0 - 9f*h);
		int y4 = (int)(y0 - 13f*h);
		int y5 = (int)(y0 - 17f*h);
		int y6 = (int)(y0 - 21f*h);
		int y7 = (int)(y0 - 25f*h);
		int yA = (int)(y0 - h*29f);

		tick1Y = y1;
		tick2Y = y2;
		tick3Y = y3;
		tick4Y = y4;
		tick5Y = y5;
		tick6Y = y6;
		tick7Y = y7;
		tick8Y = yA;

	}

	@Override
	public void update() {
		// Texte verhält sich konstant
	}

	@Override
	public void draw(Canvas canvas) {
		update();

		super.drawBar(canvas, gradient, title);

		canvas.drawText("1",textX,tick1Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("2",textX,tick2Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("3",textX,tick3Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("4",textX,tick4Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("5",textX,tick5Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("6",textX,tick6Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("7",textX,tick7Y,DisplayStyles.whiteLeftTextPaint);
		canvas.drawText("8",textX,tick8Y,DisplayStyles.whiteLeftTextPaint);
		
	}
	
	@Override
	public int colorFor(TrackSession session, int index) {
		// The mask reads the byte as unsigned 0..255, so stored negative bytes reach the default
		// branch instead of matching a case.
		int gear = (session.gears[index] & 0xFF );
		  switch(gear){
		  case 0:
		    return colorOff;
		  case 1:
		    return colorRed;
		  case 2:
		    return colorOrange;
		  case 3:
		    return colorAmber;
		  case 4:
		    return colorYellow;
		  case 5:
		    return colorDim1;
		  case 6:
		    return colorDim2;
		  case 7:
		    return colorDim3;
		  case 8:
		    return colorDim4;  
		  default:
			return colorOff;
		  }
	}

}
