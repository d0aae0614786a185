/*
 * A touch button that draws one of two full-canvas bitmaps at 0,0. updatePressed sets the pressed
 * flag from whether a point lies in bounds, and release clears it. When not pressed, draw shows
 * pressedBitmap; when pressed, it shows normalBitmap, with pressedBitmap beneath it if
 * drawsPressedUnder is set.
 */
package com.valdatia.zeiger.zifferblatt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class PressButton
{
	boolean pressed = false;
	Paint paint = new Paint();
	Rect bounds;
	Bitmap pressedBitmap, normalBitmap;
	final boolean drawsPressedUnder;



	public PressButton(Bitmap pressedBitmap, Bitmap normalBitmap, boolean drawsPressedUnder, Rect bounds)
	{
		this.pressedBitmap = pressedBitmap;
		this.normalBitmap = normalBitmap;
		this.drawsPressedUnder = drawsPressedUnder;

		int alpha = 0x80;
		// The filter is 0xff808080, which scales each colour channel by 0x80/0xff, about half.
		paint.setColorFilter(new LightingColorFilter(0xff000000 + (alpha << 16) + (alpha << 8) + (alpha), 0x00000000));
		pressed = false;

		this.bounds = bounds;
	}



	public void draw(Canvas canvas)
	{
		Bitmap bitmap;
		if (!pressed)
			bitmap = pressedBitmap;
		else
		{
			if (drawsPressedUnder)
				canvas.drawBitmap(pressedBitmap, 0, 0, null);
			bitmap = normalBitmap;
		}
		canvas.drawBitmap(bitmap, 0, 0, null);
	}



	public void release()
	{
		pressed = false;
	}



	public boolean updatePressed(int x, int y)
	{
		if (bounds.contains(x, y))
		{
			pressed = true;
			return true;
		}
		else
		{
			pressed = false;
			return false;
		}
	}

}
