/*
 * A bitmap toggle button: selectFirst and selectSecond choose which of two full-canvas bitmaps is
 * drawn at 0,0. updatePressed and release set a pressed flag, and while it is set the chosen
 * bitmap is drawn through a darkening paint.
 */
package com.valdatia.zeiger.zifferblatt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

public class SwitchButton
{
	boolean pressed = false;
	Paint paint = new Paint();
	Rect bounds;
	Bitmap firstBitmap, secondBitmap, currentBitmap;



	public SwitchButton(Bitmap pressedBitmap, Bitmap normalBitmap, Rect bounds)
	{
		this.firstBitmap = pressedBitmap;
		this.secondBitmap = normalBitmap;
		currentBitmap = firstBitmap;

		int alpha = 0x80;
		// The lighting filter multiplies each RGB channel by 0x80/0xff, about half, and adds
		// nothing, so the pressed look is the same image at roughly half brightness.
		paint.setColorFilter(new LightingColorFilter(0xff000000 + (alpha << 16) + (alpha << 8) + (alpha), 0x00000000));
		pressed = false;

		this.bounds = bounds;
	}



	public void draw(Canvas canvas)
	{
		Bitmap bitmap;
		Paint p;
		if (!pressed)
		{
			bitmap = currentBitmap;
			p = null;
		}
		else
		{
			bitmap = currentBitmap;
			p = paint;
		}
		canvas.drawBitmap(bitmap, 0, 0, p);
	}



	public void release()
	{
		pressed = false;
	}



	public void selectFirst()
	{
		currentBitmap = firstBitmap;
	}



	public void selectSecond()
	{
		currentBitmap = secondBitmap;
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
