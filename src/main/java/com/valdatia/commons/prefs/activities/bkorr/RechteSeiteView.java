/*
 * Draws the preview for the fuel correction screen: a centred background bitmap showing the live
 * consumption recomputed for the chosen correction factor, with a unit label beneath it.
 * initForSize must run before anything but black is drawn, since it creates both the bitmap and
 * the paints. setKorr updates the factor, and releaseBitmap leaves only the black fill.
 */
package com.valdatia.commons.prefs.activities.bkorr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;
import obd.connection.Config;
import app.lifecycle.AppBase;
import app.car.Drawables;

public class RechteSeiteView extends View
	{
	Paint			valuePaint, labelPaint;
	Bitmap			background	= null;
	Point			center		= null;
	float			korrFactor	= 1;
	/**
	 * The vehicle's scale factor at the time the view was built; getWert divides the live values
	 * by it to undo the factor already applied.
	 */
	float			baseFactor	= 1;
	String			label		= "Ø "+ AppBase.getPrefs().fuelUnits.getFuelUnitName();

	public RechteSeiteView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		baseFactor = AppBase.getCallbacks().getVehicle().getScaleFactor();
		}

	private String getWert()
		{
		// Example: litersPerHour 8.8 with baseFactor 1.1 gives 8.0, and korrFactor 1.2 then shows 9.6.
		double normalRatio = Config.litersPerHour / baseFactor;
		double normalLimit = Config.litersPer100km / baseFactor;
		return AppBase.getPrefs().fuelUnits.formatEfficiency((float) normalLimit * korrFactor, (float) normalRatio * korrFactor);
		}

	public void initForSize(int size)
		{
		background = BitmapCache.getBitmap(getResources(), Drawables.correctionBackground, (int) (size * 0.6), (int) (size * 0.6), true);

		labelPaint = new Paint();
		labelPaint.setColor(Color.LTGRAY);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(size * 0.06f);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTypeface(ViewUtils.getTypeface());

		valuePaint = new Paint(labelPaint);
		valuePaint.setTextSize(size * 0.2f);
		valuePaint.setColor(Color.WHITE);
		}

	protected void releaseBitmap()
		{
		background = null;
		}

	@Override
	protected void onDraw(Canvas canvas)
		{
		super.onDraw(canvas);
		// The centre is computed once at the first draw and kept afterwards.
		if (center == null)
			{
			center = new Point(getWidth() / 2, getHeight() / 2);
			}

		canvas.drawColor(Color.BLACK);

		if (background != null)
			{
			canvas.drawBitmap(background, center.x - (background.getWidth() / 2f), center.y - (background.getHeight() / 2f), null);
			canvas.drawText(getWert(), center.x, center.y, valuePaint);
			// The label sits two label text sizes below the value's baseline.
			canvas.drawText(label, center.x, center.y + labelPaint.getTextSize() * 2f, labelPaint);
			}

		}

	protected void setKorr(float korr)
		{
		korrFactor = korr;
		}
	}
