/*
 * A DialView variant for the right-hand dial. It uses the style's logo bitmap as the needle bitmap
 * and its brand bitmap as the face, and builds its Dial with a 90 degree offset. It also adds a
 * settings PressButton in the bottom-right corner. Touches inside the button are consumed, and a
 * release there calls the settings listener; all other touches go to DialView.
 */
package com.valdatia.zeiger.zifferblatt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdatia.zeiger.DrawableIds;
import graphics.bitmap.BitmapCache;

public class ZifferblattRechts extends DialView
{
	PressButton button;
	View.OnClickListener settingsListener;



	public ZifferblattRechts(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}



	@Override
	protected void drawOverlay(Canvas canvas)
	{
		button.draw(canvas);
	}



	@Override
	protected Point computeLabelPoint(DialStyle style, Rect bounds)
	{
		// Example: with centerY 150 and rotation offset 0.1, the label sits at y = 105 + 15 = 120.
		return new Point(bounds.centerX(), (int) (0.7f * bounds.centerY() + bounds.centerY() * style.getRotationOffset()));
	}



	@Override
	protected Point computeValuePoint(DialStyle skin, Rect bounds) 
	{
		return skin.getCenterPoint(bounds);
	}



	// Baut logo fuer DialView
	@Override
	protected Bitmap createNeedleBitmap(DialStyle cs, Rect sc)
	{
		// A square logo at 93 percent of the width: width 300 gives 279 by 279.
		return cs.createLogoBitmap(getContext(), (int) (sc.width() * 0.93), (int) (sc.width() * 0.93));
	}



	@Override
	protected Bitmap createFaceBitmap(DialStyle cs, Rect sc)
	{
		return cs.createBrandBitmap(getContext(), sc.width(), sc.width());
	}



	@Override
	protected void layoutFaces(DialStyle cs, Rect sc)
	{
		int size = sc.width();
		Bitmap normal = BitmapCache.getBitmap(getResources(), DrawableIds.settingsButtonPressed, size, size, true);
		Bitmap pressed = BitmapCache.getBitmap(getResources(), DrawableIds.settingsButton, size, size, true);
		// The button covers the bottom-right 17 percent in both axes: size 300 gives Rect(249,
		// 249, 300, 300). Because PressButton.draw shows its first bitmap when not pressed, the
		// settingsButton image appears at rest and settingsButtonPressed while pressed.
		button = new PressButton(pressed, normal, false, new Rect((int) (size * 0.83), (int) (size * 0.83), size, size));
	}



	@Override
	protected void rebuildNeedle()
	{
		if (style != null && drawRect != null)
			needle = new Dial(getContext(), style, drawRect, data, 90.0f);
	}



	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Taste gedrueckt falls Position stimmt
		if (button.updatePressed(x, y))
		{
			// Any event inside the button is consumed. A click fires only on ACTION_UP inside it,
			// so setOnSettingsListener must have been called before then. Moving outside clears
			// the pressed state and hands the event to DialView.
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
			{
				// Taste losgelassen, click ausloesen
				button.release();
				settingsListener.onClick(this);
			}
			return true;
		}
		else
			return super.onTouchEvent(event);
	}



	/** Callback fuer Einstellungen setzen */
	public void setOnSettingsListener(View.OnClickListener s)
	{
		settingsListener = s;
	}

}
