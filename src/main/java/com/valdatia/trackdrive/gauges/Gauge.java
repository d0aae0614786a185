/*
 * Holds the shared layout and colour logic for every bar gauge. The constructor derives all
 * positions from the screen size and builds one static gradient and paint shared by every
 * instance. Subclasses call drawBar or drawDefaultBar from draw to paint the frame, the title and
 * the bar, then add their labels at topTextY, middleTextY and bottomTextY. colorFor maps one
 * sample of a TrackSession to a colour, usually through colorForFraction. contains lets callers
 * hit-test a touch point.
 */
package com.valdatia.trackdrive.gauges;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.analysis.TrackSession;

public abstract class Gauge {

	/**
	 * Vertical bounds are scaled from screenWidth and horizontal bounds from screenHeight, as the
	 * constructor computes them.
	 */
	protected final int top, bottom, left, right, centerX, textX;
	protected final int barRight,barLeft, topTextY, middleTextY, labelY, barBottom, barTop, bottomTextY;

	private final Drawable icon;

	/**
	 * Static and built only by the first Gauge constructed, so its coordinates follow that
	 * instance's bar.
	 */
	private static LinearGradient sharedGradient;
	private static Paint sharedPaint;

	public Gauge() {
		top = (int)(DisplayStyles.screenWidth*.195f);
		bottom = (int)(DisplayStyles.screenWidth*.82f);
		left = (int)(DisplayStyles.screenHeight*.885f);
		right = (int)(DisplayStyles.screenHeight*.995f);
		centerX = (left + right) / 2;
		textX = (int)(left + DisplayStyles.screenHeight*.035);

		Context appContext = AppBase.getAppContext();

		icon = appContext.getResources().getDrawable(DrawableIds.gaugeFrame);		
		icon.setBounds(left, top, right, bottom);

		barLeft   = (int)(left + .015*DisplayStyles.screenHeight);
		barRight  = (int)(left + .030*DisplayStyles.screenHeight);
		barBottom = (int)(bottom- .010*DisplayStyles.screenHeight);
		barTop    = (int)(top+.0625*DisplayStyles.screenHeight);

		labelY = (int) (top + DisplayStyles.screenWidth*.066);

		Paint leftTextPaint = DisplayStyles.whiteLeftTextPaint;
		// Ascent is negative, so subtracting it moves the top label's baseline down until the text
		// top meets barTop. The bottom label's descent likewise stays above barBottom.
		topTextY =    (int)(barTop    - leftTextPaint.ascent());
		bottomTextY = (int)(barBottom - leftTextPaint.descent());
		middleTextY = (topTextY + bottomTextY) / 2;

		if(sharedPaint == null){
			sharedPaint = new Paint();
		}

		if(sharedGradient == null) {
			int[]color = {0xffcc3300,0xffffff00,0xff336600};
			float[]position = {0,.5f,1};
			sharedGradient = new LinearGradient(barLeft,barTop,barLeft,barBottom,color,position,Shader.TileMode.CLAMP);	
		}

		sharedPaint.setShader(sharedGradient);
	}

	public abstract void update();

	protected void drawIconAndLabel(Canvas canvas, String label) {
		icon.draw(canvas);
		canvas.drawText(label, centerX,labelY,DisplayStyles.whiteTextPaint);
	}

	public abstract void draw(final Canvas canvas);

	protected void drawBar(Canvas canvas,LinearGradient gradient,String label){
		drawIconAndLabel(canvas, label);
		// The shader is set again on every call because the paint is shared and another gauge may
		// have left its own gradient on it.
		sharedPaint.setShader(gradient);
		canvas.drawRect(barLeft, barTop, barRight, barBottom, sharedPaint);
	}

	protected void drawDefaultBar(Canvas canvas, String label){
		drawBar(canvas, sharedGradient, label);
	}

	public abstract int colorFor(TrackSession session, int index);

	/**
	 * Takes fractions clamped to 0..1 and runs from dark green to yellow to red. A fraction of 0
	 * gives RGB (55,105,0), 0.25 gives (155,180,0), 0.5 takes the else branch for (255,255,0), and
	 * 1 or more gives (205,55,0).
	 */
	protected int colorForFraction(final float fract){
		int Red,Green;

		if(fract<0.5f) {
			float frac = (fract<0f)?0f:fract;
			Red = (int) (400f*frac)+55;
			Green = (int) (300f*frac)+105;
		} else {
			float frac = (fract>1f)?1:fract;
			Red = 255+50-(int) (100f*frac);
			Green = 455-(int) (400f*frac);
		}

		return Color.argb(255, Red, Green, 0);
	}

	/**
	 * The bounds are strict, so points on the frame's edge are outside.
	 */
	public boolean contains(int x, int y){
		return y>top && y<bottom && x>left && x<right;
	}
}
