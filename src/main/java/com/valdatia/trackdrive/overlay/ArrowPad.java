/*
 * Shifts the track session's positions by ten units in one of four directions through a touch pad
 * drawn as one banner bitmap repeated at four rotations. The constructor lays out four hit
 * rectangles on a grid of tenths of the screen and records the drawing once into a Picture, which
 * draw() replays each frame. A press selects the rectangle it lands in, a move off that rectangle
 * cancels it, and the release applies the shift, so onTouchDown must come before onTouchUp for
 * anything to happen.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;

import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * A quad arrow pad
 */

public class ArrowPad extends TouchOverlay2 {
	
	private Picture arrowPicture;

	private Rect upRect,  downRect, rightRect, leftRect;
	private Rect selectedRect;
	
	TrackSession track;
	
	public ArrowPad(TrackSession ot) {
		super();
		track = ot;
		
		// ix and iy are a tenth of the screen; for a 1000x600 screen ix is 100 and iy 60, so
		// upRect spans x 200 to 300 and y 120 to 480.
		final int ix = (int) (screenWidth*0.1);
		final int iy = (int) (screenHeight*0.1);
		upRect = new Rect(ix*2, iy*2, ix*3, iy*8);
		downRect = new Rect(ix*7, iy*2, ix*8, iy*8);
		rightRect = new Rect(ix*3, 0, ix*7, iy*2);
		leftRect = new Rect(ix*3, iy*8, ix*7, iy*10);
		
		int centerX = screenWidth/2;
		int centerY = screenHeight/2;
		
		// Recording once keeps the per-frame cost to one drawPicture call instead of four bitmap
		// draws and three rotations.
		arrowPicture = new Picture();
		Canvas tmpCanvas = arrowPicture.beginRecording(
				DisplayStyles.displayWidth, screenHeight);
		tmpCanvas.save();
		 
		int pX = (int) ((screenWidth-DisplayStyles.bannerBitmap.getWidth())/2.0f);
		int pY = screenHeight-DisplayStyles.bannerBitmap.getHeight();

		tmpCanvas.drawBitmap(DisplayStyles.bannerBitmap, pX, pY, null);
		// Each 90 degree turn about the screen centre adds to the last, so the four draws land at
		// 0, 90, 180 and 270 degrees; the restore afterwards drops the rotation.
		tmpCanvas.rotate(90, centerX, centerY);
		tmpCanvas.drawBitmap(DisplayStyles.bannerBitmap, pX, pY, null);
		tmpCanvas.rotate(90, centerX, centerY);
		tmpCanvas.drawBitmap(DisplayStyles.bannerBitmap, pX, pY, null);
		tmpCanvas.rotate(90, centerX, centerY);
		tmpCanvas.drawBitmap(DisplayStyles.bannerBitmap, pX, pY, null);
		
		tmpCanvas.restore();
		arrowPicture.endRecording();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPicture(arrowPicture);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// Rectangles are tested in this order, so a point inside two of them picks the first
		// match; a point in none returns false and leaves selectedRect unchanged.
		if (upRect.contains(x,y)) selectedRect = upRect;
		else if (rightRect.contains(x,y)) selectedRect = rightRect;
		else if (downRect.contains(x,y)) selectedRect = downRect;
		else if (leftRect.contains(x,y)) selectedRect = leftRect;
		else return false;
		return true;
	}
	
	@Override
	public void onTouchMove(int x, int y) {
		// Sliding off the pressed rectangle clears the selection so the release shifts nothing;
		// moving back onto it does not restore it.
		if (selectedRect != null && !selectedRect.contains(x, y))
			selectedRect = null;
	}
	
	@Override
	public boolean onTouchUp(int x, int y) {
		if (selectedRect != null) {
			if (selectedRect == upRect)
				track.shiftPositions(0,-10);
			else if (selectedRect == rightRect)
				track.shiftPositions(10,0);
			else if (selectedRect == downRect)
				track.shiftPositions(0,10);
			else if (selectedRect == leftRect)
				track.shiftPositions(-10,0);
			else 
				return false;
			return true;
		}
		return false;
	}

}
