/*
 * Draws a popup panel: a translucent black fill, an overlay drawable, a title and unit sharing one
 * baseline, and a value centred below them. All paints and positions come from the view size in
 * onSizeChanged. setText stores the strings and, once the paints exist, moves the split point
 * between title and unit so the pair is centred as one block. onDraw paints only while
 * AppState.visible is set, but it always calls invalidate, so the view keeps redrawing.
 */
package com.valdatia.zeiger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class MaxPopup extends View {
	
	private int size;
	private Paint backgroundPaint = new Paint();
	private Paint titlePaint;
	private Paint unitPaint;
	private Paint valuePaint;
	
	private String titleString = "";
	private String unitString = "";
	private String valueString = "";
	
	private int leftTextX;
	private int topTextY;
	private int bottomTextY;
	private int centerTextX;
	private int width;
	
	private float textOffset;
	
	private final Drawable overlayIv = getResources().getDrawable(R_drawable.max_overlay);

	public MaxPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** This method will be called, if the size of the view changes.
	 * Therefore all calculations based on the view size have to be executed here.
	 * This method is only called, if the size of the view has changed. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		size = h;
		width = w;
		
		backgroundPaint.setColor(Color.BLACK);
		// Alpha 221 of 255 leaves the black fill about 87% opaque.
		backgroundPaint.setAlpha(221);
		
		titlePaint = new Paint();
		titlePaint.setFakeBoldText(true);
		titlePaint.setAntiAlias(true);
		titlePaint.setColor(Color.WHITE);
		// Text sizes scale with the height. For example, at h = 200 the title is 38 px, the unit
		// 20 px and the value 14 px.
		titlePaint.setTextSize(0.19f * size);
		// The title is right-aligned and the unit left-aligned, so both meet at leftTextX, with a
		// gap of twice textOffset between them.
		titlePaint.setTextAlign(Align.RIGHT);

		unitPaint = new Paint(titlePaint);
		unitPaint.setTextSize(0.1f * size);
		unitPaint.setTextAlign(Align.LEFT);

		valuePaint = new Paint(titlePaint);
		valuePaint.setTextSize(0.07f * size);
		valuePaint.setTextAlign(Align.CENTER);
		valuePaint.setFakeBoldText(false);
		
		leftTextX = width/2;
		centerTextX = width/2;
		topTextY = (int)(0.49f * size);
		bottomTextY = (int)(0.64f * size);
		textOffset = 0.005f * width;
		
		// The overlay covers the full width and the middle half of the height.
		overlayIv.setBounds(0, (int)(0.25f * size), width, (int)(0.75f * size));
	}
	
	// Override the onDraw() Method
    @Override public void onDraw(Canvas canvas) {
    	if (AppState.visible)
		{
			canvas.drawPaint(backgroundPaint);
			overlayIv.draw(canvas);
			canvas.drawText(titleString, leftTextX - textOffset, topTextY, titlePaint);
			canvas.drawText(unitString, leftTextX + textOffset, topTextY, unitPaint);
			canvas.drawText(valueString, centerTextX, bottomTextY, valuePaint);
		}
    	// This runs whether or not anything was drawn, so a new frame is always scheduled.
    	invalidate();
    }
    
    public void setText(String title, String unit, String value){
    	titleString = title;
    	unitString = unit;
    	valueString = value;
    	
    	// The paints are null until the first onSizeChanged, so text set earlier keeps the split
    	// at width/2. A resize also resets the split to the centre until setText is called again.
    	if (titlePaint != null && unitPaint != null){
	    	float titleWidth = titlePaint.measureText(title);
	    	float unitWidth = unitPaint.measureText(unit);
	    	float sumWidth = titleWidth + unitWidth;
	    	
	    	// Both branches reduce to width/2 + (titleWidth - unitWidth)/2. Example: width 400,
	    	// title 120 and unit 40 give 240, so the title spans 120 to 240 and the unit 240 to
	    	// 280, centred on 200.
	    	if(titleWidth > sumWidth / 2)
	    		leftTextX = (int)(titleWidth - (sumWidth / 2) + (width / 2));
	    	else
	    		leftTextX = (int)((width / 2) - (unitWidth - (sumWidth / 2)));
    	}
    }

}
