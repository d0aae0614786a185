/*
 * Draws one fixed text near the top left, at 2% of the screen width and 8% of its height, as a
 * black outline pass under a white title pass.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import com.valdatia.trackdrive.DisplayStyles;

public class ShadowTextOverlay  extends Overlay {
	
	private String text;
	
	private float textY, textX;

	public ShadowTextOverlay(String text) {
		this.text = text;
		
		textY = screenHeight * .08f;
		textX = screenWidth * .02f;
	}
	

	@Override
	public void draw(Canvas c) {	
		c.drawText(text, textX, textY, DisplayStyles.blackOutlineTextPaint);
		c.drawText(text, textX, textY, DisplayStyles.whiteTitlePaint);	
	}

}
