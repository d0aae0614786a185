package com.valdatia.cardataservice.auto_erkenn.states;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valdatia.commons.main.AppHelper;

/**
 * 
 * Zustand zur Erkennung eines einzelnen Ganges
 * 
 */
public class Detection extends AbstractState {

	/**
	 * Berechnen der aktuellen Übersetzung aus Geschwindigkeit und Drehzahl
	 */
	com.valdatia.cardataservice.auto_erkenn.RatioCalculator calculator;

	/**
	 * Maximale Übersetzung für alle Gänge
	 */
	float[] thresholds;

	/**
	 * Bild des Ganges
	 */
	Bitmap bitmap;

	/**
	 * blinkendes Bitmap für den entsprechenden Gang
	 */
	Bitmap blinkBitmap;

	/**
	 * Gerade gezeigtes Bitmap
	 */
	Bitmap currentBitmap;

	/**
	 * Anleitungstext
	 */
	private StaticLayout label;

	/**
	 * Beschriftung mit der Gangnummer
	 */
	String caption;

	/**
	 * X Position des Bitmaps
	 */
	int bitmapX;

	/**
	 * Text von der Zahl im Bild
	 */
	String numberText;

	Paint numberPaint;
	/**
	 * Y Position der Zahl im Bild
	 */
	float numberY;
	/**
	 * X Position der Zahl im Bild
	 */
	float numberX;

	Paint labelPaint;
	/**
	 * X Position der Caption/Label
	 */
	int textX;

	/**
	 * Ist die Breite des Canvas größer als die Höhe
	 */
	boolean landscape;

	/**
	 * Zustand aktiv
	 */
	boolean active;

	/**
	 * Obergrenze der Übersetzung für den aktuellen Gang
	 */
	float threshold;

	/**
	 * Aktueller Gang
	 */
	int gangNumber;

	/**
	 * Summe der Übersetzungen während der Messung
	 */
	double ratioSum = 0;

	/**
	 * Anzahl der Messungen für Durchschnittliche Ratio
	 */
	int sampleCount = 0;

	/**
	 * Messung läuft
	 */
	boolean measuring = false;

	/**
	 * Letztes Übersetzungsverhältnis
	 */
	double lastRatio = 1;

	/**
	 * Übersetzung konstant
	 */
	boolean stable = false;

	/**
	 * Detektion fertig
	 */
	boolean complete = false;

	/**
	 * Filled in the constructor with the bounds of only the first character of numberText.
	 */
	Rect textBounds = new Rect();

	Handler timer = new DetectionHandler(this);

	/**
	 * 
	 * @param context
	 * @param width
	 *            Maße des Canvas
	 * @param height
	 *            Maße des Canvas
	 * @param labelCaption
	 * @param gangNumber
	 * @param thresholds
	 * @param testSpeed
	 * @param blinkImage
	 * @param normalImage
	 */
	public Detection(Context context, int width, int height, String labelCaption,
			int gangNumber, float[] thresholds, int testSpeed, Bitmap blinkImage,
			Bitmap normalImage) {
		super(context, width, height);

		if (thresholds.length < this.gangNumber)
			throw new IllegalArgumentException("gang detec array zu klein");

		// Decides all text sizes and positions below.
		landscape = width > height;

		bitmap = normalImage;
		blinkBitmap = blinkImage;
		calculator = new com.valdatia.cardataservice.auto_erkenn.RatioCalculator(testSpeed);
		this.gangNumber = gangNumber;
		numberText = Integer.toString(gangNumber);

		// Größe für Zahl im Bild
		numberPaint = new Paint();
		numberPaint.setColor(Color.WHITE);
		// Example: height 480 gives 336 px in landscape and 144 px in portrait.
		if (landscape)
			numberPaint.setTextSize(height * 0.7f);
		else
			numberPaint.setTextSize(height * 0.3f);

		numberPaint.setTextAlign(Paint.Align.CENTER);
		numberPaint.setAntiAlias(true);
		numberPaint.setFakeBoldText(true);

		currentBitmap = normalImage;

		this.thresholds = thresholds;

		// set Text right above (Landscape) or below Image (Portrait)

		if (landscape)
			numberY = center.y + numberPaint.descent() * 1.5f;
		else
			numberY = center.y - numberPaint.descent() * 1.5f;

		// Instructions for users

		Paint textPaint = new Paint(paint);
		// Verkleinern wenn LANDSCAPE;
		if (landscape)
			textPaint.setTextSize(height * 0.12f);
		else
			textPaint.setTextSize(height * 0.06f);

		// Wrapped at center.x, i.e. half the canvas width.
		label = new StaticLayout(labelCaption,
				new TextPaint(textPaint), center.x,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

		// gang nummer
		labelPaint = new Paint(paint);
		labelPaint.setFakeBoldText(true);
		if (landscape)
			labelPaint.setTextSize(height * 0.2f);
		else
			labelPaint.setTextSize(height * 0.12f);

		caption = numberText + ". " + AppHelper.texts.gang.getText();

		// Positionen im LANDSCAPE / Portrait
		int halfCenterX;
		if (landscape) {
			halfCenterX = (int) (center.x / 2f);
			// Landscape example: width 800 gives bitmapX 600 and textX 200. numberX is then
			// shifted 4 px left (0.5% of the width).
			bitmapX = (int) (1.5f * center.x);
			textX = halfCenterX;
		} else {
			bitmapX = center.x;
			textX = center.x;
		}
		numberX = bitmapX - (width * 0.005f);
		// textbounds für Warning screen
		numberPaint.getTextBounds(numberText, 0, 1, textBounds);
	}

	@Override
	public final int check(float rpm, float kmh) {
		// Nullwerte vermeiden: kmh auf 0.1, rpm auf 1 setzen
		if (kmh == 0f)
			kmh = 0.1f;
		if (rpm == 0f)
			rpm = 1f;
		// A result of -1, or a ratio at or above the gear's bound, is dropped. It is neither
		// summed nor stored in lastRatio.
		double ratio = calculator.calculate(kmh, rpm);

		if (ratio == -1 || ratio >= threshold)
			return 0;

		// Stable means within 3% of the previous ratio, e.g. 40 then 41 gives about 0.024. Only
		// the first stable sample schedules message 0 after 1000 ms; later ones do not reschedule.
		if (Math.abs(1 - lastRatio / ratio) < 0.03) {
			if (!stable) {
				// timer benachrichtigen das stable
				stable = true;
				// sende aufruf in 1sec
				timer.sendEmptyMessageDelayed(0, 1000);
			}
		} else {
			// Once measuring has started, an unstable ratio no longer cancels the timer.
			if (!measuring) {
				// timer unterbrechen
				timer.removeMessages(0);
				stable = false;
			}
		}
		// Ratios are summed only while measuring, so sampleCount counts just those samples.
		if (measuring) {
			ratioSum += ratio;
			sampleCount++;
		}
		lastRatio = ratio;
		// complete is never set in this class. check returns 1 only after it is set elsewhere.
		if (complete) {

			return 1;
		}
		return 0;

	}

	@Override
	public void onDraw(Canvas c) {

		super.onDraw(c);

		// Zeichnen des CheckImageView
		if (active) {
			if (landscape) {

				// Anleitungstext
				c.save();
				c.translate(textX, center.y - label.getHeight());
				label.draw(c);
				c.restore();

				// gang number
				c.drawText(caption, textX, center.y * 1.4f, labelPaint);

				// Zeichne das Bild von dem Gang

				c.drawBitmap(currentBitmap, bitmapX - bitmap.getWidth() / 2f,
						center.y - bitmap.getHeight() / 2f, null);
				// wenn Bild blinkt dann zeichne nur schwarz, ansonsten die Zahl
				// ebenfalls
				if (currentBitmap != bitmap) {
					c.drawText(numberText, numberX, numberY, numberPaint);
				} else if (System.currentTimeMillis() % 1000 < 500) {
					c.drawText(numberText, numberX, numberY, numberPaint);
				}
			} else {
				// Anleitungstext
				c.save();
				c.translate(textX, center.y + label.getHeight() / 2);
				label.draw(c);
				c.restore();

				// gang number
				c.drawText(caption, textX, center.y * 1.9f, labelPaint);

				// Zeichne das Bild von dem Gang

				c.drawBitmap(currentBitmap, bitmapX - bitmap.getWidth() / 2f,
						center.y * 0.55f - bitmap.getHeight() / 2f, null);
				// wenn Bild blinkt dann zeichne nur schwarz, ansonsten die Zahl
				// ebenfalls
				if (currentBitmap != bitmap) {
					c.drawText(numberText, numberX, numberY, numberPaint);
				} else if (System.currentTimeMillis() % 1000 < 500) {
					c.drawText(numberText, numberX, numberY, numberPaint);
				}
			}

		}
	}

	@Override
	public final void start() {
		active = true;
		// The bound is 90% of the previous gear's threshold, e.g. thresholds[0] = 120 gives 108
		// for gear 2. Until start runs, threshold is 0 and check rejects every ratio.
		if (gangNumber > 1)
			threshold = thresholds[gangNumber - 2] * 0.9f;
		else
			// erster Gang: feste Obergrenze
			threshold = 300f;
	}

	@Override
	public final void stop() {
		active = false;

		// Removes pending messages 0, 1 and 3. The bitmaps are released, so onDraw relies on
		// active being false from here on.
		timer.removeMessages(0);
		timer.removeMessages(1);
		timer.removeMessages(3);
		bitmap = null;
		blinkBitmap = null;
		currentBitmap = null;
	}

}
