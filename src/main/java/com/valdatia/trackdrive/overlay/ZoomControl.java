/*
 * Draws three stacked buttons at the left edge, plus, a mode label and minus, and turns taps on
 * them into map zoom calls. A tap counts only if the finger goes down on a button and does not
 * slide off it before release. The middle button switches the map between a detail view and an
 * overview and swaps its label text to match. Plus and minus step the zoom and also clear the
 * app's first-start flag.
 */
package com.valdatia.trackdrive.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.TrackDriveV2;

import app.ui2.ViewUtils;

public class ZoomControl extends TouchOverlay2 {
	
	private Drawable plusDrawable;
	private Drawable minusDrawable;
	private Drawable labelDrawable;
	
	protected float labelTextSize;
	protected float plusTextSize;
	protected float minusTextSize;

	private Rect plusRect;
	private Rect labelRect;
	private Rect minusRect;
	private Rect selectedRect;
		
	private static final int MODE_ZOOM = 0;
	private static final int MODE_DETAIL = 2;
	private int state = MODE_ZOOM;
	private String label;
	
	private String zoomInLabel;
	private String zoomOutLabel;

	private Paint textPaint;
	private float baseTextOffset;
	
	TDMapView map;
	
	public ZoomControl(Context actv, TDMapView md) {
		super();
		
		map = md;
		
		zoomInLabel = actv.getString(StringRes.zoomIn);
		actv.getString(StringRes.zoomMode);
		zoomOutLabel = actv.getString(StringRes.zoomOut);
		label = actv.getString(StringRes.zoomIn);
		
		// sc scales the x positions and ro the y positions of the three button rectangles.
		int sc = DisplayStyles.displayWidth;
		int ro = DisplayStyles.screenWidth;
		labelTextSize = ViewUtils.scaleTextSize(0.064f);
		plusTextSize = ViewUtils.scaleTextSize(0.09f);
		minusTextSize = ViewUtils.scaleTextSize(0.12f);
		
		plusDrawable = actv.getResources().getDrawable(DrawableIds.buttonBackground);
		labelDrawable = actv.getResources().getDrawable(DrawableIds.buttonBackground);
		minusDrawable = actv.getResources().getDrawable(DrawableIds.buttonBackground);
				
		// All three buttons share x from 0.5 to 12 percent of sc and stack with small gaps: y from
		// 19.5 to 36, 37 to 53.5 and 54.5 to 71 percent of ro.
		plusRect = new Rect(
				(int) (0.005*sc), 
				(int) (0.195f*ro), 
				(int) (0.12*sc), 
				(int) (0.36*ro));

		labelRect = new Rect(
				(int) (0.005*sc), 
				(int) (0.370*ro), 
				(int) (0.12*sc), 
				(int) (0.535*ro));

		minusRect = new Rect(
				(int) (0.005*sc), 
				(int) (0.545*ro), 
				(int) (0.12*sc), 
				(int) (0.710*ro));

		// The drawables take their bounds from the rectangles, so drawing and hit testing use the
		// same areas.
		plusDrawable.setBounds(plusRect);
		labelDrawable.setBounds(labelRect);
		minusDrawable.setBounds(minusRect);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(ViewUtils.getTypeface());
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setAntiAlias(true);

		// Text baselines are pushed down by a third of the big text size; the single-character
		// plus and minus use 1.5 times that offset.
		baseTextOffset = DisplayStyles.bigTextPaint.getTextSize()*0.33f;
	}
	
	/**
	 * Only these two states exist; any other state value leaves map and label unchanged.
	 */
	private void toggleMode() {
		if (state == MODE_ZOOM) {
			map.zoomToDetail();
			state = MODE_DETAIL;
			label = zoomOutLabel;
		}
		else if (state == MODE_DETAIL) {
			map.zoomToOverview();
			state = MODE_ZOOM;
			label = zoomInLabel; 
		}
		
	}
	
	@Override
	public void draw(Canvas canvas) {	
		plusDrawable.draw(canvas);
		textPaint.setTextSize(plusTextSize);
		canvas.drawText("+", plusRect.centerX(), 
				plusRect.centerY()+baseTextOffset*1.5f, textPaint);
		labelDrawable.draw(canvas);
		textPaint.setTextSize(labelTextSize); 
		canvas.drawText(label, labelRect.centerX(), 
				labelRect.centerY()+baseTextOffset, textPaint);
		minusDrawable.draw(canvas);
		textPaint.setTextSize(minusTextSize);
		canvas.drawText("-", minusRect.centerX(), 
				minusRect.centerY()+baseTextOffset*1.5f, textPaint);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// Records which button the press landed on; a press on none returns false and is not
		// claimed.
		if (plusRect.contains(x,y)) selectedRect = plusRect;
		else if (labelRect.contains(x,y)) selectedRect = labelRect;
		else if (minusRect.contains(x,y)) selectedRect = minusRect;
		else return false;
		return true;
	}
	
	@Override
	public void onTouchMove(int x, int y) {
		// Leaving the pressed button drops the selection, which makes the release do nothing.
		if (selectedRect != null && !selectedRect.contains(x, y))
			selectedRect = null;
	}
	
	@Override
	public boolean onTouchUp(int x, int y) {
		if (selectedRect != null) {
			if (selectedRect == plusRect) {
				TrackDriveV2.firstStart = false;
				map.zoomIn();
			}
			else if (selectedRect == labelRect) {
				toggleMode();
			}
			else if (selectedRect == minusRect) {
				TrackDriveV2.firstStart = false;
				map.zoomOut();
			}
			// Returns true for any selected button even when the release point lies outside it,
			// since onTouchUp does not test x and y.
			return true;
		}
		return false;
	}
}
