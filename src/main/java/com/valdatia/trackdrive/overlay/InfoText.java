/*
 * Draws a fixed line of text near the top left in the shared red text paint, at 2 percent of the
 * width and 15 percent of the height.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.TrackDriveV2;

public class InfoText extends Overlay {
	
	private final String text;
	
	private float textY, textX;
	
	public InfoText(String text) {
		super();
		this.text = text;
		
		textY = screenHeight * 0.15f;
		textX = screenWidth * 0.02f;
	}

	@Override
	public void draw(Canvas canvas) {
		
		// Nothing is drawn while the app is in full-screen mode.
		if (TrackDriveV2.fullScreen) return;
		
		canvas.drawText(text, textX, textY, DisplayStyles.redTextPaint);
	}
}
