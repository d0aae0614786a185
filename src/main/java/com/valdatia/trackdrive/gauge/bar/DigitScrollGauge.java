package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;

/**
 * A widget displaying values using scrolling digits.
 */
public class DigitScrollGauge extends GaugeStyle {
	private final Rect bounds;
	private final int textMargin;
	private final Paint textPaint;
	//used for animation
	int displayedValue = 0;
	/*
	 * scroll position in tenths of a value
	 */
	int scrollOffset = 0;
	private final int spacing;
	private final int spacing10;
	private final int center;
	private int currentValue = 0;

	public DigitScrollGauge(int w, int h){
		super(w,h);
		bounds = new Rect((int)(centerX + 0.21f*width), topY , width, bottomY);
		textMargin = (int) (h*0.025f);
		textPaint = new Paint(bigTextPaint);
		textPaint.setTextSize(h*0.15f);//font size
		spacing = (int) (0.005f*width);//distance between digits..
		spacing10 = spacing*10;
		center = bounds.centerX();

		int[] colors = {0x00FFFFFF,0xFFFFFFFF,0xFFFFFFFF,0x00FFFFFF};
		float[] positions = {0,.4f,.6f,1};
		textPaint.setShader(new LinearGradient(bounds.left, 0, bounds.right,0, colors, positions, Shader.TileMode.CLAMP));
	}

	/**
	 * Ten steps of delta tenths each, 30 ms apart, move the digits by delta whole values in about
	 * 300 ms.
	 */
	private void scrollBy(int delta){
		scheduleScroll(delta, 10);
	}

	public void draw(Canvas canvas){
		//draw a translucent background
		canvas.drawRect(bounds, shadowPaint);
		int x1=center;
		// scrollOffset counts tenths. At 47, digit 4 is shifted 7 spacings left and shrunk; 3 sits
		// to its left and 5 to its right.
		int zehner = scrollOffset/10;
		int offset = scrollOffset%10;//0..9
		if(zehner==0){
			//just draw a minus
			textPaint.setTextSize(height*0.15f);
			canvas.drawText("-", center, bottomY-textMargin, textPaint);
		} else {
			int startX = x1-offset*spacing;
			if(zehner>1){
				textPaint.setTextSize(height*0.045f*(1-offset*0.07f));
				canvas.drawText(Integer.toString(zehner-1), startX-spacing10,bottomY-textMargin, textPaint);
			}

			textPaint.setTextSize(height*0.15f*(1-offset*0.07f));
			canvas.drawText(Integer.toString(zehner), startX,bottomY-textMargin, textPaint);
			textPaint.setTextSize(height*0.15f*(1-(10-offset)*0.07f));
			canvas.drawText(Integer.toString(zehner+1), startX+spacing10,bottomY-textMargin, textPaint);
		}
	}
	public void setValue(int value, float fade) {
		if (value!=currentValue) {
			// A zero arriving with a positive fade is skipped, so the last value stays on screen.
			if(fade>0 && value==0){
				return;
			}
			// Measured from currentValue, the target that any running scroll chains are heading to.
			int diff = value - currentValue;
			currentValue = value;
			scrollBy(diff);
		}
	}
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int spd=0;
			if((msg.what&0x80000000)!=0){//ausrechnen (negativer wert)
				spd = (msg.what&0xff00)>>8;
			} else {
				spd = -((msg.what&0xff00)>>8);
			}
			// The low byte counts the remaining steps; when it reaches zero, the whole value is
			// taken from the offset.
			int stp = (msg.what&0xff)-1;
			scrollOffset+=spd;//add to current offset
			if(stp==0){
				displayedValue = scrollOffset/10;
				return;//nothing to do anymore, value should be displayed
			}
			//schedule next update...
			scheduleScroll(spd,stp);
		}
	};
	/**
	 * Packs a step into the message code: bit 31 marks positive speed, bits 8–15 hold the
	 * magnitude, bits 0–7 the steps. Only magnitudes up to 255 survive the 0xff00 mask.
	 */
	void scheduleScroll(int speed, int steps){
		int hiVal = 0;
		if(speed>0){
			//value must be negative
			hiVal=0x80000000;
		} else {
			//otherwise positive
			speed*=-1;
		}
		speed = (speed<<8);
		int msg = speed|hiVal|steps;
		handler.sendEmptyMessageDelayed(msg, 30);
	}

}
