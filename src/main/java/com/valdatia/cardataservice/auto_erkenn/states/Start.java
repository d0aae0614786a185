/*
 * Initial state that shows an instruction text and reports completion as soon as the reported
 * speed is zero or lower.
 */
package com.valdatia.cardataservice.auto_erkenn.states;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valdatia.cardataservice.StringRes;

/**
 * 
 * Startzustand mit Anleitungstext; abgeschlossen, sobald das Fahrzeug steht
 * 
 */
public class Start extends AbstractState {

	private StaticLayout message;

	public Start(Context c, int w, int h) {

		super(c, w, h);

		// The width is twice center.x, which is the canvas width, one pixel less when the width is
		// odd.
		message = new StaticLayout(c.getString(StringRes.tx_messung_popup4), new TextPaint(
				paint), center.x * 2, Layout.Alignment.ALIGN_NORMAL,
				1.0f, 1.0f, false);
	}

	@Override
	public final void start() {
	}

	@Override
	public final void stop() {
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
		// zeichne Text
		c.save();
		// Shifting up by half the layout height centres the text block vertically.
		c.translate(center.x, center.y - message.getHeight() / 2f);
		message.draw(c);
		c.restore();
	}

	@Override
	public final int check(float rpm, float kmh) {
		// A negative speed also counts as standing still.
		if (kmh <= 0f)
			return 1;

		return 0;

	}

}
