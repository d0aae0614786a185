package com.valdatia.cardataservice.auto_erkenn.states;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.valdatia.commons.main.AppHelper;

/**
 * 
 * Superklasse für alle Klassen, die einen Zustand der Gangerkennung
 * darstellen
 * 
 * @see Detection
 * @see Start
 * @see Finish
 * 
 */
public abstract class AbstractState extends View {
	/**
	 * Mittelpunkt des Canvas
	 */
	Point center;

	/**
	 * Maße des Canvas
	 */
	private int width;
	/**
	 * Maße des Canvas
	 */
	private int height;

	/**
	 * Shared base paint. Subclasses copy it with new Paint(paint) before changing the size, so the
	 * original stays unchanged.
	 */
	Paint paint;

	/**
	 * 
	 * @param context
	 * @param width
	 *            Maße des Canvas
	 * @param height
	 *            Maße des Canvas
	 */
	public AbstractState(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;

		// common Paint
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setTextSize(AppHelper.display.scale(0.07f));
		paint.setTextAlign(Paint.Align.CENTER);

		// Half of the given size, e.g. 800x480 gives (400, 240). All subclasses position their
		// content relative to this point.
		center = new Point((int) (width * 0.5f), (int) (height * 0.5f));
	}

	/**
	 * Aufrufen beim start
	 */
	public abstract void start();

	/**
	 * Aufrufen bei beenden
	 */
	public abstract void stop();

	/**
	 * Subclasses call this first, so every state is drawn over a black background.
	 */
	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		// schwarzer Hintergrund
		c.drawColor(Color.BLACK);
	}

	/**
	 * 
	 * Berechnen ob der Gang bzw eine Messung stattgefunden hat,
	 * 
	 * @param rpm
	 * @param kmh
	 * @return 1 wenn Gangbestimmung bzw. Messung abgeschlossen ist, sonst 0
	 */
	public abstract int check(float rpm, float kmh);
}
