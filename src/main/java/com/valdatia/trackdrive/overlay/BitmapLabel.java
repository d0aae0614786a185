/*
 * Draws a full-screen dimmed backdrop with a label bitmap across the middle and one line of
 * centred text over it. Text size and position are fixed in the constructor, so draw() only
 * paints.
 */
package com.valdatia.trackdrive.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import com.valdatia.trackdrive.DrawableIds;

import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;

public class BitmapLabel extends Overlay {
	
	Bitmap bitmap;
	String text;
	
	Paint bgPaint = new Paint();
	Paint textPaint = new Paint();
	
	int textX, textY;
	
	public BitmapLabel(Resources res,String t) {
		super();
		
		bgPaint.setColor(Color.BLACK);
		// Alpha 221 of 255 leaves the black backdrop about 87 percent opaque.
		bgPaint.setAlpha(221);
		
		textPaint.setTypeface(ViewUtils.getTypeface());
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setColor(Color.WHITE);
		
		// shrink the text until it fits the screen width
		float sx = 0.07f;
		// Starts at 7 percent of screen height and steps down by 0.5 percent while the text is 95
		// percent of the screen width or wider; the sx > 0.03 guard ends the loop, so very long
		// text keeps the last size tried even if it still overflows.
		do {
			textPaint.setTextSize(screenHeight*sx);
			sx -= 0.005;
		} while(textPaint.measureText(t)/screenWidth>=0.95 && sx>0.03);

		textX = screenWidth/2;
		textY = screenHeight/2;
		text = t;
		bitmap = BitmapCache.getBitmap(res, DrawableIds.labelImage, 
				screenWidth, (int) (screenHeight*0.45f), true);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawPaint(bgPaint);
		canvas.drawBitmap(bitmap, 0, (int) (screenHeight*0.25f), null);
		canvas.drawText(text, textX, textY, textPaint);
	}
}
