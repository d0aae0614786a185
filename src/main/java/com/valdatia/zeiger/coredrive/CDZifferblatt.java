/*
 * Dial view that places its label, value, title and toggle area at fixed fractions of the drawing
 * bounds and draws a pressable strip over the bottom of the face. The strip is built in
 * layoutFaces and drawn after the base overlay. Touches inside it are consumed here, and a release
 * fires the listener set with setOnMaxResetListener; all other touches go to ToggleDialView.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.Analytics;

import com.valdatia.zeiger.zifferblatt.DialStyle;
import com.valdatia.zeiger.zifferblatt.PressButton;
import com.valdatia.zeiger.zifferblatt.ToggleDialView;

public class CDZifferblatt extends ToggleDialView{
	public CDZifferblatt(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 

	OnClickListener maxResetListener;

	PressButton overlay; 

	@Override
	protected void drawOverlay(Canvas canvas)
	{
		super.drawOverlay(canvas);
		overlay.draw(canvas);
	}

	/**
	 * Label y is centerY times 0.48 plus the style's rotation offset, e.g. centerY 200 and offset
	 * 0.1 give y 116.
	 */
	@Override
	protected Point computeLabelPoint(DialStyle style, Rect drawingBounds) 
	{ return new Point(drawingBounds.centerX(),(int)(drawingBounds.centerY() * 0.48f + drawingBounds.centerY() * style.getRotationOffset()));}

	@Override
	protected Point computeValuePoint(DialStyle style, Rect drawingBounds)
	{ return new Point((int)(drawingBounds.centerX()*1.45f),(int)(drawingBounds.centerY()*1.54f));}

	@Override
	protected Bitmap createNeedleBitmap(DialStyle style, Rect drawingBounds) 
	{
		// The needle bitmap is a square 93% of the width, e.g. 372 px for a width of 400.
		return style.createLogoBitmap(getContext(),(int)(drawingBounds.width()*0.93),(int)(drawingBounds.width()*0.93));
	} 
	
	@Override
	protected Bitmap createFaceBitmap(DialStyle style, Rect drawingBounds) 
	{
		return style.createLabelBitmap(getContext(),drawingBounds.width(),drawingBounds.width());
	} 
	
	/**
	 * Returns the title of the shown data, or an empty string when none is set.
	 */
	public String getDisplayedEinheit(){if(data!=null) return data.getTitle(); else return "";}
	
	@Override
	protected void layoutFaces(DialStyle style, Rect drawingBounds){
		super.layoutFaces(style,drawingBounds);
		int size=drawingBounds.width();
		Bitmap centerButtonBitmap=style.createCenterBitmap(getContext(),size,size);
		Bitmap overlayBitmap=style.createDialBitmap(getContext(),size,size);
		// The strip spans the middle half horizontally and the bottom 18% vertically; for a width
		// of 400 that is (100,328) to (300,400), just below the toggle area.
		overlay=new PressButton(overlayBitmap,centerButtonBitmap,true,
				new Rect((int)(size*0.25d), (int)(size*0.82d), (int)(size*0.75d),size));
	}
	
	@Override
	protected Point computeTitlePoint(DialStyle style, Rect drawingBounds)
	{ return new Point((int)(drawingBounds.centerX()*0.67f), (int)(drawingBounds.centerX()*1.54f)); }
	
	@Override
	protected Rect computeToggleBounds(DialStyle style, Rect drawingBounds)
	{ 
		// For a width of 400 the toggle area is (100,260) to (300,324), ending just above the
		// strip built in layoutFaces.
		int size=drawingBounds.width();
		return new Rect((int)(size*0.25d),(int)(size*0.65d),(int)(size*0.75d),(int)(size*0.81d));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		int x = (int)event.getX(); 
	    int y = (int)event.getY(); 
	    // Before layoutFaces has run, overlay is null and every touch goes to the base class. A
	    // touch inside the strip is consumed on every action, but the reset listener fires only on
	    // ACTION_UP, after the button is released.
	    if(overlay!=null && overlay.updatePressed(x,y)){
	    	if(event.getActionMasked()==MotionEvent.ACTION_UP){
	    		Analytics.logClick();
	    		overlay.release();
	    		maxResetListener.onClick(this);
	    	}
	    	return true;
	    }
		return super.onTouchEvent(event);
	}
	public void setOnMaxResetListener(View.OnClickListener listener) { this.maxResetListener=listener; }
	
}
