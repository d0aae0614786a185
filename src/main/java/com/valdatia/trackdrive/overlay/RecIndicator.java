/*
 * Draws a fixed record marker near the top right, at 85 percent of the width and 8 percent of the
 * height.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import com.valdatia.trackdrive.DisplayStyles;

/**
 * Draws the recording indicator
 */

public class RecIndicator extends Overlay {
	
	private float textY;
	private float textX;
	
	public RecIndicator() {
		super();
		textY = screenHeight * 0.08f;
		textX = screenWidth * 0.85f;
	}

	@Override
	public void draw(Canvas canvas) {
		// The outline paint goes first so the fill paint lands on top of it.
		canvas.drawText("\u25cf REC", textX, textY, DisplayStyles.recOutlinePaint);
		canvas.drawText("\u25cf REC", textX, textY, DisplayStyles.recTextPaint);
	}

}
