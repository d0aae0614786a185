package com.valdatia.trackdrive.overlay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;

import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;

import com.valdatia.trackdrive.DrawableIds;

/**
 * Zeichenflaeche, in die drei Texte gezeichnet werden koennen. Text 1 und 2 stehen nebeneinander und werden
 * gemeinsam zentriert, Text 3 steht zentriert darunter
 */
public class ThreeLineOverlay extends Overlay {
	private String line1 = "", line2 = "", line3 = "";
	private final Bitmap bitmap;

	private Paint mainPaint, leftPaint, centerPaint, backgroundPaint = new Paint();
	private int line1X;
	private final int line12Y, line3X, line3Y;
	private final float offset;

	public ThreeLineOverlay(Resources r) {
		backgroundPaint.setColor(Color.BLACK);
		// Alpha 221 of 255 leaves the content underneath about 13% visible.
		backgroundPaint.setAlpha(221);

		mainPaint = new Paint();
		mainPaint.setFakeBoldText(true);
		mainPaint.setAntiAlias(true);
		mainPaint.setColor(Color.WHITE);
		mainPaint.setTypeface(ViewUtils.getTypeface());
		mainPaint.setTextSize(screenHeight * .19f);
		mainPaint.setTextAlign(Align.RIGHT);

		leftPaint = new Paint(mainPaint);
		leftPaint.setTextSize(screenHeight * .1f);
		leftPaint.setTextAlign(Align.LEFT);

		centerPaint = new Paint(mainPaint);
		centerPaint.setTextSize(screenHeight * .07f);
		centerPaint.setTextAlign(Align.CENTER);

		// Until setLabels runs, the join sits at the screen center and all three lines are empty.
		line1X = screenWidth / 2;
		line3X = (screenWidth / 2);

		line12Y = (int) (screenHeight * .49f);
		line3Y = (int) (screenHeight * .58f);

		offset = screenWidth * 0.005f;

		bitmap = BitmapCache.getBitmap(r, DrawableIds.overlayBackground, 
				screenWidth, (int) (screenHeight * 0.45f), true);
	}

	@Override
	public void draw(Canvas c) {
		c.drawPaint(backgroundPaint);
		c.drawBitmap(bitmap, 0, (int) (screenHeight * 0.25f), null);

		c.drawText(line1, line1X - offset, line12Y, mainPaint);
		c.drawText(line2, line1X + offset, line12Y, leftPaint);
		c.drawText(line3, line3X, line3Y, centerPaint);
	}

	/** Anzuzeigende Texte uebergeben */
	public void setLabels(String upper, String lower, String kmh) {
		this.line1 = upper;
		this.line2 = lower;
		this.line3 = kmh;

		float upDia = mainPaint.measureText(upper);
		float underDia = leftPaint.measureText(lower);

		// Both branches put the join half the width difference right of center. Widths 200 and 100
		// give a middle of 150 and a join at center plus 50, so the pair spans center minus 150 to
		// center plus 150.
		float middleValue = (upDia + underDia) / 2;

		if (upDia > middleValue) {
			line1X = (int) (screenWidth / 2 + (upDia - middleValue));
		} else {
			line1X = (int) (screenWidth / 2 - (underDia - middleValue));
		}

	}
}
