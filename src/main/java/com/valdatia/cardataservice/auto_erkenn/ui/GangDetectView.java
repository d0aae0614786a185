package com.valdatia.cardataservice.auto_erkenn.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.valdatia.cardataservice.auto_erkenn.StringIds;
import app.ui2.Analytics;
import app.ui2.ViewUtils;
import com.valdatia.cardataservice.auto_erkenn.GangDetector;

/**
 * Darstellung für das erkennen eines Gangs. Beinhaltet ein Standardbild und
 * ein Bild für "Gang erkannt"
 */
public class GangDetectView extends GaugeView {

	/** Orientirung landscape oder portrait */
	boolean landscape = true;

	GangDetector detector;

	/** Alternatives Bild zu imageDefault */
	Bitmap imageAlt;

	/**
	 * Das aktuell anzuzeigende Bild (imageDefault bis zur Erkennung, danach
	 * imageAlt)
	 */
	Bitmap currentImage;

	/** Grenzen für die Gänge */
	float gangLimits[];

	/** Die Nummer des Gangs, in dem erkannt werden soll */
	int gangCount;
	String label; // Hilfetext
	String countText; // Nummer des angezeigten Gangs (als text)

	private StaticLayout textLayout;

	// Koordinaten der Elemente
	Paint labelPaint;
	int labelX;
	int imageX;
	Paint countPaint;
	float countY;
	float countX;
	Rect textBounds = new Rect();

	/** ist zum erkennen gestartet */
	boolean active = false;
	Bitmap imageDefault; // Standardbild

	public GangDetectView(Context context, int views_breite, int views_hoehe,
			String titel, int gangCount, float gangLimits[],
			int detectorSize, Bitmap imageAlt, Bitmap imageDefault) {
		super(context, views_breite, views_hoehe);

		if (gangLimits.length < gangCount)
			throw new IllegalArgumentException("gang detec array zu klein");

		// The orientation comes from the passed size, so it matches the center computed in
		// GaugeView.
		landscape = views_breite > views_hoehe;
		this.imageDefault = imageDefault;
		this.imageAlt = imageAlt;
		detector = new GangDetector(detectorSize);

		this.gangCount = gangCount;

		countText = Integer.toString(gangCount);

		// # paint für den Text
		countPaint = new Paint();
		countPaint.setColor(Color.WHITE);

		if (landscape)
			countPaint.setTextSize(views_hoehe * 0.7f);
		else
			countPaint.setTextSize(views_hoehe * 0.3f);

		countPaint.setTextAlign(Align.CENTER);
		countPaint.setAntiAlias(true);
		countPaint.setFakeBoldText(true);
		countPaint.setTypeface(ViewUtils.getTypeface());

		// # bild einstellen
		currentImage = this.imageDefault;

		// # gang detector einstellen
		this.gangLimits = gangLimits;

		// # Koordinate der Zahl
		countY = landscape ? center.y + countPaint.descent() * 1.2f : center.y
				- countPaint.descent() * 1.2f;

		// # Sichtbarer Text
		Paint p = new Paint(paint);
		p.setTextSize(landscape ? views_hoehe * 0.12f : views_hoehe * 0.06f);
		// maximale Breite einstellen, dementsprechend wird umgebrochen
		TextPaint tp = new TextPaint(p);
		// The title wraps at center.x, which is half of the passed view width.
		textLayout = new StaticLayout(titel, tp, center.x,
				Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

		// # Hilfetext
		labelPaint = new Paint(paint);
		labelPaint.setFakeBoldText(true);
		labelPaint.setTextSize(landscape ? views_hoehe * 0.2f : views_hoehe * 0.12f);
		label = countText + ". " + context.getString(StringIds.gear);

		// # Positionen
		if (landscape) {
			labelX = (int) (center.x / 2f);
			imageX = (int) (center.x * 1.5f);
		} else {
			labelX = imageX = center.x;
		}

		// Shifts the number left by 0.5% of the width, e.g. 2 px at a width of 400.
		countX = imageX - views_breite * 0.005f;

		// # größe des textes ...
		countPaint.getTextBounds(countText, 0, 1, textBounds);
	}

	/**
	 * Obergrenze für gültige Werte: 90% der Grenze des vorherigen Gangs
	 */
	float threshold;

	double lastValue = 1;
	
	boolean pending = false;
	boolean settled = false;

	boolean measuring = false;
	double sum = 0;
	int count = 0;

	/**
	 * Step sequence: 0 starts measuring after 1 s of a stable ratio. 1 ends it 3 s later, stores
	 * the mean as this gear's limit and swaps the image. 3 sets settled 1 s after that.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				measuring = true;
				handler.sendEmptyMessageDelayed(1, 3000);
				break;
			case 3:
				settled = true;
				break;
			case 1:
				measuring = false;
				// no steady sample in the window: nothing is stored, the next steady phase measures
				if (count == 0) { pending = false; break; }
				currentImage = imageAlt;
				// Overwrites the limit of the current gear. The next gear's start() derives its
				// threshold from this value.
				gangLimits[gangCount - 1] = (float) (sum / count);
				Analytics.playClick();
				handler.sendEmptyMessageDelayed(3, 1000);
				break;
			}
		}
	};

	@Override
	public void reset() {
		// Removes all pending steps so no measurement or settle fires after a reset.
		active = false;
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(3);

		imageDefault = null;
		imageAlt = null;
		currentImage = null;
	}

	@Override
	public void start() {
		active = true;
		// Accepts only ratios below 90% of the previous gear's limit, e.g. a limit of 50 gives 45.
		// The first gear uses a fixed 300.
		threshold = gangCount > 1 ? gangLimits[gangCount - 2] * 0.9f : 300;
	}
	
	@Override
	public int detect(float vacuum, float rpm) {
		// Zero inputs are moved off zero before the ratio is taken.
		if (rpm == 0f) rpm = 0.1f;
		if (vacuum == 0f) vacuum = 1;
		
		double l = detector.getRatio(rpm, vacuum);
	
		// A ratio of -1 is treated as no value and does not touch the stability state.
		if (l == -1)
			return 0;
	
		// # Aktueller Wert muss kleiner als die Grenze sein
		if (l >= threshold)
			return 0;
	
		// Stable means within 3% of the previous ratio, e.g. 40 then 41 gives about 0.024. An
		// unstable sample cancels a pending start, but not a measurement already running.
		if (Math.abs(1 - lastValue / l) < 0.03) {
			if (!pending) {
				pending = true;
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		} else if (!measuring) {
			handler.removeMessages(0);
			pending = false;
		}
		
		// Samples are summed only during the 3 s measuring window.
		if (measuring) {
			sum += l;
			count++;
		}
		
		// Only ratios below the threshold update lastValue.
		lastValue = l;
	
		// Keeps returning 1 on every call once settled is set.
		if (settled) return 1;
		
		return 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Alles erst darstellen, wenn es gestartet wurde
		if (!active)
			return;

		// #zuerst den Text
		if (landscape) {
			canvas.save();
			canvas.translate(labelX, center.y - textLayout.getHeight());
			textLayout.draw(canvas);
			canvas.restore();

			// dann den Hilfe-Text und das Bild
			canvas.drawText(label, labelX, center.y * 1.4f, labelPaint);
			// Both images are centred using the size of imageDefault.
			canvas.drawBitmap(currentImage, imageX - imageDefault.getWidth() / 2f, center.y - imageDefault.getHeight() / 2f, null);
			// Until detection the gear number blinks and is hidden in the second half of each
			// second. This shows only while the view keeps being redrawn.
			if (!(currentImage == imageDefault && System.currentTimeMillis() % 1000 >= 500))
				canvas.drawText(countText, countX, countY, countPaint);
		} else {
			canvas.save();
			canvas.translate(labelX, center.y + textLayout.getHeight() / 2);
			textLayout.draw(canvas);
			canvas.restore();

			// dann den Hilfe-Text und das Bild
			canvas.drawText(label, labelX, center.y * 1.9f, labelPaint);
			canvas.drawBitmap(currentImage, imageX - imageDefault.getWidth() / 2f, center.y * 0.55f - imageDefault.getHeight() / 2f, null);
			if (!(currentImage == imageDefault && System.currentTimeMillis() % 1000 >= 500))
				canvas.drawText(countText, countX, countY, countPaint);
		}
	}
}
