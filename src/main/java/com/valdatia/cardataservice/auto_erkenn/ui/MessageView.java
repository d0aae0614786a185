/*
 * Shows one fixed message, wrapped to the view width, on the black background from the base class.
 * It reports completion once the engine speed is zero or below. reset and start do nothing, so the
 * view can be shown at any time without setup.
 */
package com.valdatia.cardataservice.auto_erkenn.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valdatia.cardataservice.auto_erkenn.StringIds;

/** Stellt nur einfache Texte dar - wird beendet, sobald die Drehzahl 0 ist */
public class MessageView extends GaugeView {
	private StaticLayout messageLayout;

	/**
	 * Einfacher Text wird dargestellt
	 */
	public MessageView(Context c, int views_breite, int views_hoehe) {
		super(c, views_breite, views_hoehe);

		// maximale Breite einstellen, dementsprechend wird umgebrochen

		messageLayout = new StaticLayout(c.getString(StringIds.detect_message),
				new TextPaint(paint), center.x * 2, Alignment.ALIGN_NORMAL, 1.0f, 1.0f,
				false);
	}

	@Override
	public void reset() {
	}

	@Override
	public void start() {
	}

	@Override
	public int detect(float vacuum, float rpm) {
		// Vacuum is ignored. Any non-positive speed ends the view by returning 1.
		if (rpm <= 0) {
			return 1;
		}

		return 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// Shifting up by half the layout height puts the vertical middle of the wrapped text on
		// center.y.
		canvas.translate(center.x, center.y - messageLayout.getHeight() / 2f);
		messageLayout.draw(canvas);
		canvas.restore();
	}
}
