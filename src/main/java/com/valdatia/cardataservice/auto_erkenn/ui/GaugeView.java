package com.valdatia.cardataservice.auto_erkenn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.view.View;

import app.ui2.ViewUtils;

/** Base-Class für alle Darstellungen autoET */
public abstract class GaugeView extends View {
	/**
	 * The center is half of the passed size, not the measured view size. Subclasses place every
	 * element relative to it.
	 */
	public GaugeView(Context context, int views_breite, int views_hoehe) {
		super(context);

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(ViewUtils.scale(0.07f));
		paint.setTypeface(ViewUtils.getTypeface());
		paint.setTextAlign(Align.CENTER);

		center = new Point((int) (views_breite * 0.5f),
				(int) (views_hoehe * 0.5f));

	}

	Paint paint;
	Point center;

	/**
	 * Darstellung zurücksetzen
	 */
	public abstract void reset();

	/** Startet die Darstellung */
	public abstract void start();

	/**
	 * Die Daten werden zum erkennen übergeben - wenn etwas erkannt wurde wird
	 * 1 als rückgabewert geliefert, sonst 0
	 * 
	 * @param vacuum
	 *            Aktueller Unterdruck
	 * @param rpm
	 *            aktuelle Motor-Drehzahl
	 */
	public abstract int detect(float vacuum, float rpm);

	/**
	 * Clears the view to black on every frame. Subclasses call super first and then draw on top.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
	}
}
