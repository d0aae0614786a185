/*
 * Draws a square analog gauge and handles taps on it. onMeasure makes the view square from the
 * height spec. onLayout derives every size from the side length d, rebuilds the bitmaps, buttons,
 * typefaces and paints, and then sets ready. onDraw reads the host's values on each frame and
 * rotates the needle bitmap by value times degrees per unit. It ends with invalidate, so frames
 * keep coming. Touches are matched against a back button, a forward button and a centre strip, and
 * act only on ACTION_UP.
 */
package com.valdatia.zeiger.neu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.valdatia.commons.graphics.BitmapLoader;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.zeiger.R_drawable;
import com.valdatia.zeiger.R_string;

public class ZeigerEngine extends View {
	
	private Bitmap backgroundBitmap, needleBitmap;
	private ArcButton backButton, forwardButton;
	private Rect touchRect;
	
	/**
	 * ready stays false until the first onLayout has built the bitmaps and buttons, so until then
	 * onDraw paints only black. showAlternate is flipped by taps on touchRect. It picks the max
	 * label colour and whether the max or the current value text is drawn.
	 */
	boolean ready=false, showAlternate=false;

	// a large number of pre allocated Paint objects
	Paint bitmapPaint=new Paint();
	Paint needlePaint=new Paint();
	Paint valuePaint=new Paint();
	Paint labelPaint=new Paint();
	Paint digitPaint=new Paint();
	Paint ringPaint=new Paint();
	Paint tickPaint=new Paint();
	Paint accentPaint=new Paint();
	Paint textPaint=new Paint();
	
	// some point objects
	Point origin     = new Point(0,0);
	Point center     = new Point(0,0);
	Point valueAnchor= new Point(0,0);
	
	Typeface boldTypeface, digitTypeface;
	String maxLabel;
	
	NeedleDrawer needle;
	
	ZeigerSettings settings;
	ZeigerHost host;
	
	// --------------------------------------------------------------------------------------------------------------------------	

	public ZeigerEngine(Context context, ZeigerHost host) {
		super(context);
		this.settings=new ZeigerSettings(context);
		this.host=host;
		this.needle=new NeedleDrawer(context, settings);
		this.needle.setValues(host.getValues());
		maxLabel=context.getString(R_string.zeiger_max);
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	
	
	public final void setData(ZeigerValues values){
		this.needle.setValues(values);
	}
	
	public final void applyPreferences(SharedPreferences prefs){
		// Only when update returns true is the needle reset and a new layout pass requested, which
		// rebuilds every bitmap for the new settings.
		if(this.settings.update(prefs)){
			this.needle.reset();
			this.requestLayout(); // causes onLayout to call again
		}		
	}
	
	// --------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is passed for both dimensions, so the measured width follows the height,
		// not the width the parent offers.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec); // force the view to be square, sized by the height
	}

	
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// All bitmaps, buttons and paints are built on every layout pass: the first one, which
		// reports changed bounds, and a requestLayout at an unchanged size. They are drawn on the
		// view's own canvas, so the origin is 0,0 wherever the parent places the view.
		{
			int width=Math.abs(right-left);
			int height=Math.abs(top-bottom);
			origin=new Point(0, 0);
			
			// d is the side of the square, and every rectangle and text size below is a fraction
			// of it. With d=1000 the back button spans 0,830 to 170,1000 and the forward button
			// 250,820 to 750,1000. touchRect spans 250,650 to 750,810, and the needle bitmap is
			// 930 pixels square.
			int d = Math.min(width,height); // diameter
			needle.setBounds(new Rect(0, 0, d, height));
			
			center.x=origin.x+d/2;
			center.y=origin.y+d/2;
			
			valueAnchor.x=center.x;
			valueAnchor.y=(int)(origin.y+(height*0.2));
			
			backgroundBitmap=settings.createBackground(this.getContext(), d, d);
			needleBitmap=settings.createNeedle(this.getContext(), (int)(d*0.93), (int)(d*0.93));
			
			Bitmap b1=BitmapLoader.decodeScaled(this.getResources(), R_drawable.zeiger_backicon_links_pressed, d, d);
			Bitmap b2=BitmapLoader.decodeScaled(this.getResources(), R_drawable.zeiger_backicon_links, d, d);
			backButton=new ArcButton(b2,b1,false, new Rect(0,(int)(d*0.83), (int)(d*0.17),d));
			b1=settings.createForwardPressed(this.getContext(),d,d);
			b2=settings.createForward(this.getContext(),d,d);			
			forwardButton=new ArcButton(b2,b1,true, new Rect((int)(d*0.25),(int)(d*0.82), (int)(d*0.75),d));
			
			touchRect=new Rect((int)(d*0.25),(int)(d*0.65), (int)(d*0.75),(int)(d*0.81));
			
			
			boldTypeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/crash_bold.ttf");
			// If loading the first digit font throws, the second asset is used instead.
			try{
				digitTypeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/BMWTABd0.ttf");
			}catch(Exception e1){
				digitTypeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/crash_bu2.ttf");
			}
			// set paint values
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);
			
			needlePaint.setAntiAlias(true);
			needlePaint.setFilterBitmap(true);
			
			valuePaint.setColor(settings.getTextColor());
			// With d=1000 the value and label text is 50 pixels high and the digits 120.
			valuePaint.setTextSize(d*0.05f);
			valuePaint.setTextAlign(Paint.Align.CENTER);
			valuePaint.setAntiAlias(true);
			
			labelPaint.setColor(Color.WHITE);
			labelPaint.setTextSize(d*0.05f);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setAntiAlias(true);
			
			digitPaint.setColor(Color.WHITE);
			digitPaint.setTextSize(d*0.12f);
			digitPaint.setAntiAlias(true);
			digitPaint.setTextAlign(Paint.Align.RIGHT);
			digitPaint.setTypeface(digitTypeface);
			
			ringPaint.setAntiAlias(true);
			
			tickPaint.setAntiAlias(true);
			
			accentPaint.setAntiAlias(true);
	
			ready=true;
		}
	}
	
    //--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x=(int)e.getX();
		int y=(int)e.getY();
		
		invalidate();
		// Regions are tested in this order and only the first hit counts, so a point in both a
		// button and touchRect goes to the button. Any other ACTION_UP is passed to the host as a
		// tap.
		if(backButton.isInside(x, y)){
			if(e.getActionMasked()==MotionEvent.ACTION_UP){
				AppHelper.clickFeedback();
		        backButton.pressed=false;
		        ((Activity)super.getContext()).finish(); // just finish
			}
			
		}else if(forwardButton.isInside(x, y)){
			if(e.getActionMasked()==MotionEvent.ACTION_UP){
				AppHelper.clickFeedback();
				forwardButton.pressed=false;
				host.getValues().nextMode();			
			}
			
		}else if(touchRect.contains(x, y)){
			if(e.getActionMasked()==MotionEvent.ACTION_UP){
				AppHelper.clickFeedback();
				showAlternate=!showAlternate;
			}
				
		}else if(e.getActionMasked()==MotionEvent.ACTION_UP){
			AppHelper.clickFeedback();
			host.handleTap();
		}
		// Returning true for every event, DOWN included, keeps the following MOVE and UP events
		// coming to this view.
		return true;
	}	
	
//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK); // to cover whole area
		if(ready){
			canvas.drawBitmap(backgroundBitmap, origin.x, origin.y, null);
			
			needle.drawScale(canvas);
			needle.drawMarker(canvas, host.getValues().getMarker());
			// Text positions are fractions of the centre coordinates, shifted by the label offset
			// setting. With center 500,500 and offset 0 the title lands at y=240, and the side
			// labels at x=160 and x=840, y=560.
			canvas.drawText(host.getValues().getTitle(), center.x, center.y*0.48f+center.y*settings.getLabelOffset(), valuePaint); // value
			
			canvas.drawText(host.getValues().getLeftLabel(), center.x*0.32f+center.x*settings.getLabelOffset(), center.y*1.12f, valuePaint);
			canvas.drawText(host.getValues().getRightLabel(), center.x*1.68f-center.x*settings.getLabelOffset(),  center.y*1.12f, valuePaint);
			
			canvas.save();
			// The canvas is rotated around the centre and the needle bitmap is drawn centred on
			// it. restore undoes the rotation before the labels and buttons are drawn.
			canvas.rotate(needle.startAngle+(host.getValues().getValue()*needle.degreesPerUnit), center.x, center.y);
			canvas.drawBitmap(needleBitmap, center.x-needleBitmap.getWidth()/2, center.y-needleBitmap.getHeight()/2, null);
			canvas.restore();
			
			if(showAlternate){
				labelPaint.setColor(Color.WHITE);
			}else{
				labelPaint.setColor(Color.DKGRAY);
			}
			canvas.drawText(maxLabel, center.x*0.67f, center.y*1.54f, labelPaint);

			if(showAlternate){
				// Commas are replaced with points. Both value texts are right aligned at 1.45
				// times center.x, which is 725 for a centre of 500.
				canvas.drawText(host.getValues().getMaxValueText().replace(",", "."), center.x*1.45f, center.y*1.54f, digitPaint);
			}else{
				canvas.drawText(host.getValues().getValueText().replace(",", "."), center.x*1.45f, center.y*1.54f, digitPaint);
			}
			backButton.draw(canvas);
			forwardButton.draw(canvas);
			
			// Invalidating from onDraw schedules the next frame, so the gauge redraws continuously
			// once ready.
			invalidate(); // mark view as dirty
		}
	}	
}
