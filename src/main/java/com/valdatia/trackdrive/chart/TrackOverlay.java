/*
 * Draws a translucent chart panel over the lower part of the map for a recorded track session,
 * with up to three data series, scale labels and a top bar of three series buttons. The
 * constructor derives every layout rect from the screen metrics, pre-renders a static grid bitmap
 * and builds each series from an int preference. It then registers for changes to those
 * preferences. A preference change only nulls the matching series, and draw rebuilds any null
 * series on the next frame. All series and texts read the shared TrackCursor index: dragging
 * inside the plot moves that cursor and recenters the map, while taps toggle series, open a picker
 * or cycle the zoom. release must be called when the overlay is discarded, to recycle the bitmap
 * and remove the listeners.
 */
package com.valdatia.trackdrive.chart;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.prefs.PrefEntry;
import app.prefs.PrefEntry.IntPref;
import app.prefs.PrefEntry.PrefListener;
import app.prefs.Prefs;
import app.lifecycle.AppBase;
import app.ui2.ScreenMetrics;
import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.n.IndexSetter;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

public class TrackOverlay extends TouchOverlay2 implements PrefListener {

	TrackSession trip;
	IndexSetter listener;
	TDMapView mapView;
	/**
	 * Shared position in the track; series drawing, the bar values, the elapsed time and the
	 * distance all read its index, and drags move it.
	 */
	TrackCursor cursor;

	/**
	 * graphRect is the whole lower panel from 58 % of screen height down; plotRect is the inner
	 * series area, spanning 7–93 % of the width and 63–98 % of the height.
	 */
	Rect plotRect, graphRect;
	/**
	 * The top strip is split into thirds, each 10 % of the screen width high; despite their names,
	 * the three thirds act as the series buttons for series 1, 2 and 3 in onTouchUp.
	 */
	private Rect zoomInRect, zoomOutRect, zoomResetRect, zoomBarRect;

	private boolean firstVisible = true, secondVisible = true, thirdVisible = false;

	ScaleChart s1, s2, s3;

	/**
	 * Index 0 is the top scale label, 1 the middle and 2 the bottom (zero) label; the right-hand
	 * array reuses the same y values.
	 */
	Point[] valueLabelPoints = new Point[3];
	Point[] valueLabelPointsRight = new Point[3];

	// Aktuelle Zoom Stufe (1x,2x oder 4x)
	private int zoomLevel = 1;

	private final StringBuilder sb = new StringBuilder();

	Paint p1 = new Paint(), p2 = new Paint(), p3 = new Paint(), chartBGPaint = new Paint();

	Paint textPaint;

	/**
	 * Threshold in pixels, measured as |dx| + |dy| from the touch start, beyond which a gesture
	 * counts as a drag rather than a tap.
	 */
	float toleranz = 10f;

	// Ob das Touch-Event schon im überlagerten Element gestartet war
	boolean touchEventAlreadyStarted = false;

	/**
	 * Set during onTouchMove once the threshold is passed; a drag then suppresses all tap handling
	 * in onTouchUp.
	 */
	boolean moved = false;

	// Die Linien im Hintergrund
	Bitmap backgroundBitmap;

	// Die X-Position des ersten Touch-Events
	int startX, lastX;
	int startY;

	public TrackOverlay(TrackSession trip_, TrackCursor trackCursor, IndexSetter indexSetter, TDMapView mapView_) {
		trip = trip_;
		listener = indexSetter;
		mapView = mapView_;
		cursor = trackCursor;
		Resources r = AppBase.getAppContext().getResources();

		// For example, a screenSize of 1000 gives a 25 px tap tolerance.
		toleranz = DisplayStyles.screenSize * 0.025f;

		// Paints vorbereiten:
		// Die Werte-Serien
		p1.setStyle(Paint.Style.STROKE);
		// 0.3 % of the width, but at least 2 px; a 1080 px wide screen gives 3.24 px.
		p1.setStrokeWidth(Math.max(DisplayStyles.screenWidth * 0.003f, 2));
		p1.setAntiAlias(true);
		// für alle Linien:
		p2.set(p1);
		// Copying happens before the colors are set, because set copies every attribute including
		// the color.
		p3.set(p1);

		// Die Farben setzen
		p1.setColor(r.getColor(ColorIds.series1));
		p2.setColor(r.getColor(ColorIds.series2));
		p3.setColor(r.getColor(ColorIds.series3));

		// Der Hintergrund
		chartBGPaint.setColor(Color.BLACK);
		// Alpha 200 of 255 keeps the map faintly visible behind the panel.
		chartBGPaint.setAlpha(200);

		// A private copy, so the alignment switching in drawControls never alters the shared style
		// paint.
		textPaint = new Paint(DisplayStyles.boldWhiteTextPaint);

		// kompletter Text-Bereich
		graphRect = new Rect(0, Math.round(ScreenMetrics.getHeight() * 0.58f), ScreenMetrics.getWidth(),
				ScreenMetrics.getHeight());

		// Eigentlicher Plot-Bereich
		plotRect = new Rect(Math.round(ScreenMetrics.getWidth() * 0.07f), Math.round(ScreenMetrics.getHeight() * 0.63f),
				Math.round(ScreenMetrics.getWidth() * 0.93f), Math.round(ScreenMetrics.getHeight() * 0.98f));

		// Die Zeichenpositionen fuer die Werte
		int dx = Math.round((plotRect.left - graphRect.left) * 0.5f);
		// ascent is negative, so subtracting it moves the baseline down and the top label sits
		// just inside the plot top; the bottom label is lifted above plotRect.bottom by the
		// descent in the same way.
		valueLabelPoints[0] = new Point(dx, (int) ((plotRect.top - textPaint.ascent() * 1.1f)));
		valueLabelPoints[2] = new Point(dx, (int) ((plotRect.bottom - textPaint.descent() * 1.1f)));
		// The middle label lies halfway between the top and bottom baselines.
		valueLabelPoints[1] = new Point(dx,
				(int) (0.5f * (valueLabelPoints[2].y + valueLabelPoints[0].y)));

		// derzeit nur eine neue Serie im rechten Bereich
		int x_right = Math.round((graphRect.right + plotRect.right) * 0.5f);
		// Right-hand labels are centered between the plot's right edge and the panel's right edge.
		valueLabelPointsRight[0] = new Point(x_right, valueLabelPoints[0].y);
		valueLabelPointsRight[1] = new Point(x_right, valueLabelPoints[1].y);
		valueLabelPointsRight[2] = new Point(x_right, valueLabelPoints[2].y);

		// Position der Controls
		zoomInRect = new Rect((int) (ScreenMetrics.getWidth() * 0f), 0, (int) (ScreenMetrics.getWidth() * 0.33f),
				(int) (DisplayStyles.screenWidth * 0.1f));
		zoomOutRect = new Rect((int) (ScreenMetrics.getWidth() * 0.33f), 0, (int) (ScreenMetrics.getWidth() * 0.67f),
				(int) (DisplayStyles.screenWidth * 0.1f));
		zoomResetRect = new Rect((int) (ScreenMetrics.getWidth() * 0.67f), 0, (int) (ScreenMetrics.getWidth() * 1f),
				(int) (DisplayStyles.screenWidth * 0.1f));

		// die ganze obere Leiste
		zoomBarRect = new Rect(0, 0, (int) (ScreenMetrics.getWidth() * 1f), (int) (DisplayStyles.screenWidth * 0.1f));

		s1 = new ClampedChart(plotRect, trip, trip.getSampleCount() - 1, trip.overlay.maxSpeed);
		s2 = new ClampedChart(plotRect, trip, trip.getSampleCount() - 1, trip.overlay.maxSpeed);
		s3 = new ClampedChart(plotRect, trip, trip.getSampleCount() - 1, trip.overlay.maxSpeed);

		// Das Hintergrundbild mit Linien dynamisch erzeugen
		backgroundBitmap = buildGridBitmap();

		// Each series type comes from an int preference, mapped to a chart class in createSeries.
		IntPref pref1 = Prefs.Profile.profilW1;
		s1 = createSeries(pref1.getValue());

		IntPref pref2 = Prefs.Profile.profilW2;
		s2 = createSeries(pref2.getValue());

		IntPref pref3 = Prefs.Profile.profilW3;
		s3 = createSeries(pref3.getValue());

		// Makes onChanged fire when a series is chosen; release removes these three listeners
		// again.
		pref1.addListener(this);
		pref2.addListener(this);
		pref3.addListener(this);

	}

	/**
	 * Renders the static background once, so that draw only blits it. It draws the panel and bar
	 * fills, 39 vertical and 9 horizontal grid lines, dividing the plot into 40 by 10 cells, then
	 * repaints the bar and adds dividers at the one-third and two-thirds marks. It relies on the
	 * rects already being set in the constructor.
	 */
	private Bitmap buildGridBitmap() {

		// Zeugs fuer den Chart
		Paint p = new Paint();
		p.setColor(Color.LTGRAY);
		p.setAlpha(60);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(2);

		Bitmap resultBitmap = Bitmap.createBitmap(ScreenMetrics.getWidth(), ScreenMetrics.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(resultBitmap);
		c.drawRect(graphRect, chartBGPaint);
		c.drawRect(zoomBarRect, chartBGPaint);

		// For a plot 928 px wide, the columns are 23.2 px apart.
		float dx = plotRect.width() / 40f;
		float dy = plotRect.height() / 10f;

		// Starting at 1 and stopping before 40 leaves out the plot borders themselves.
		for (int i = 1; i < 40; i++) {
			c.drawLine(plotRect.left + i * dx, plotRect.top, plotRect.left + i * dx, plotRect.bottom, p);
		}
		for (int i = 1; i < 10; i++) {
			c.drawLine(plotRect.left, plotRect.bottom - i * dy, plotRect.right, plotRect.bottom - i * dy, p);
		}

		// Die Nullachse hervorheben
		c.drawLine(plotRect.left, plotRect.bottom - 5 * dy, plotRect.right, plotRect.bottom - 5 * dy, p);

		// Den "getrennten" Innenkasten
		c.drawRect(zoomBarRect, DisplayStyles.backgroundPaint);

		// Die Senkrechte
		c.drawLine(zoomOutRect.left, 0, zoomOutRect.left, zoomOutRect.bottom, DisplayStyles.grayTextPaint);
		c.drawLine(zoomResetRect.left, 0, zoomResetRect.left, zoomResetRect.bottom,
				DisplayStyles.grayTextPaint);

		return resultBitmap;
	}

	/**
	 * Shared by both marker methods; its color is overwritten on each call.
	 */
	Paint markerPaint = new Paint();

	/**
	 * Draws a 4 px bar along the plot's left edge with ticks at the top and center, in the series
	 * color, to show which series the left labels belong to.
	 */
	private void drawLeftMarker(Canvas c, Paint p) {
		markerPaint.setColor(p.getColor());

		c.drawRect(plotRect.left - 1, plotRect.top, plotRect.left + 3, plotRect.bottom, markerPaint);
		c.drawRect(plotRect.left - 1, plotRect.top, plotRect.left + 10, plotRect.top + 4, markerPaint);
		c.drawRect(plotRect.left - 1, plotRect.centerY() - 2, plotRect.left + 10, plotRect.centerY() + 2,
				markerPaint);
	}

	/**
	 * Mirror of drawLeftMarker on the right edge, for the series whose labels are on the right.
	 */
	private void drawRightMarker(Canvas c, Paint p) {
		markerPaint.setColor(p.getColor());

		c.drawRect(plotRect.right - 2, plotRect.top, plotRect.right + 3, plotRect.bottom, markerPaint);
		c.drawRect(plotRect.right - 10, plotRect.top, plotRect.right + 3, plotRect.top + 4, markerPaint);
		c.drawRect(plotRect.right - 10, plotRect.centerY() - 2, plotRect.right + 3, plotRect.centerY() + 2,
				markerPaint);
	}

	// Die Serie als Graphik einzeichnen
	private void drawSeries(Canvas c, ScaleChart s, Paint textPaint2) {
		// Clipping keeps lines outside the plot from spilling over the labels. The translation
		// puts x = 0 at the plot's left edge while y stays in screen coordinates, and restore
		// undoes both for the next series.
		c.save();
		c.clipRect(plotRect);
		c.translate(plotRect.left, 0);
		// The third parameter receives the series paints p1 to p3, not a text paint.
		s.drawSeries(c, cursor.getIndex(), zoomLevel, textPaint2);
		c.restore();
	}

	/**
	 * Draws the unit just above the plot's left corner and the three scale values at the
	 * precomputed left points.
	 */
	private void drawLeftLabels(Canvas c, ScaleChart s) {
		// Die Anzeige der Einheiten
		c.drawText(s.unitLabel, plotRect.left, plotRect.top - textPaint.descent() * 1.1f, textPaint);
		c.drawText(s.topLabel, valueLabelPoints[0].x, valueLabelPoints[0].y, textPaint);
		c.drawText(s.midLabel, valueLabelPoints[1].x, valueLabelPoints[1].y, textPaint);
		c.drawText(s.zeroLabel, valueLabelPoints[2].x, valueLabelPoints[2].y, textPaint);

	}

	/**
	 * Same layout as drawLeftLabels, anchored at the plot's right edge and the right-hand points.
	 */
	private void drawRightLabels(Canvas c, ScaleChart s) {
		// Die Anzeige der Einheiten
		c.drawText(s.unitLabel, plotRect.right, plotRect.top - textPaint.descent() * 1.1f, textPaint);
		c.drawText(s.topLabel, valueLabelPointsRight[0].x, valueLabelPointsRight[0].y, textPaint);
		c.drawText(s.midLabel, valueLabelPointsRight[1].x, valueLabelPointsRight[1].y, textPaint);
		c.drawText(s.zeroLabel, valueLabelPointsRight[2].x, valueLabelPointsRight[2].y, textPaint);

	}

	/**
	 * Paddings and offsets scale with the button size, so the bar layout follows the screen width.
	 */
	private void drawControls(Canvas c) {

		// Ein paar Vorberechnungen
		final float h = textPaint.descent() * 1.1f;
		final float padding_x = zoomInRect.width() * 0.11f;
		final float padding_y = zoomInRect.height() * 0.05f;
		final float offset_x_1 = zoomInRect.width() * 0.22f;
		final float offset_x_2 = zoomInRect.width() * 0.24f;
		final float offset_y_2 = zoomBarRect.height() * 0.75f;

		// Die Zeit rechtsbuendig, die Strecke linksbuendig oben
		Paint.Align tempAlign = textPaint.getTextAlign();
		// Both strings are anchored at the panel center: the time is right-aligned so it ends
		// there, and the distance is left-aligned so it starts there. The previous alignment is
		// restored afterwards.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		c.drawText(formatTime(trip), graphRect.centerX(), plotRect.top - h, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		c.drawText(formatDistance(trip), graphRect.centerX(), plotRect.top - h, textPaint);
		textPaint.setTextAlign(tempAlign);

		// Den aktuellen Zoomlevel oben anzeigen
		c.drawText("Zoom: " + zoomLevel + "x", plotRect.centerX() / 2f, plotRect.top - h, textPaint);

		// Das Grau muss je nach an und aus variiert werden,
		// daher hier eine Verzweigung
		Bitmap bmp;
		// A visible series shows its value in white with its own gauge icon; a hidden one shows a
		// gray value with the common gaugeIcon1. The unit is drawn the same way in both cases.
		if (firstVisible) {
			c.drawText(s1.formatValue(cursor.getIndex()), zoomInRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.rightTextPaint);
			c.drawText(s1.unitLabel, zoomInRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon2;
		} else {
			c.drawText(s1.formatValue(cursor.getIndex()), zoomInRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.grayRightTextPaint);
			c.drawText(s1.unitLabel, zoomInRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon1;
		}
		// The icon sits at the left of the button, the half that toggles visibility in onTouchUp.
		c.drawBitmap(bmp, zoomInRect.left + padding_x, zoomInRect.top + padding_y, null);

		if (secondVisible) {
			c.drawText(s2.formatValue(cursor.getIndex()), zoomOutRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.rightTextPaint);
			c.drawText(s2.unitLabel, zoomOutRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon3;
		} else {
			c.drawText(s2.formatValue(cursor.getIndex()), zoomOutRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.grayRightTextPaint);
			c.drawText(s2.unitLabel, zoomOutRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon1;
		}
		c.drawBitmap(bmp, zoomOutRect.left + padding_x, zoomOutRect.top + padding_y, null);

		if (thirdVisible) {
			c.drawText(s3.formatValue(cursor.getIndex()), zoomResetRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.rightTextPaint);
			c.drawText(s3.unitLabel, zoomResetRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon4;
		} else {
			c.drawText(s3.formatValue(cursor.getIndex()), zoomResetRect.centerX() + offset_x_1, offset_y_2,
					DisplayStyles.grayRightTextPaint);
			c.drawText(s3.unitLabel, zoomResetRect.centerX() + offset_x_2, offset_y_2, DisplayStyles.leftTextPaint);
			bmp = DisplayStyles.gaugeIcon1;
		}
		c.drawBitmap(bmp, zoomResetRect.left + padding_x, zoomResetRect.top + padding_y, null);

		// Nullinie und Mittellinie zeichnen
		c.drawLine(plotRect.left - 1, plotRect.bottom, plotRect.right + 3, plotRect.bottom,
				DisplayStyles.grayShadowPaint);
		c.drawLine(plotRect.centerX(), plotRect.top, plotRect.centerX(), plotRect.bottom,
				DisplayStyles.redShadowPaint);

		// Das Symbol ueber der Mittellinie
		c.drawBitmap(DisplayStyles.smallIcon4,
				plotRect.centerX() - DisplayStyles.smallIcon4.getWidth() / 2f + 1, graphRect.top, null);
	}

	// Erzeugt einen String fuer die vergangene Zeit von Trip_s bis Index_integer
	private String formatTime(TrackSession trip_s) {

		// Zuerst die Anzahl an Sekunden errechnen:
		long time_s = (trip_s.times[cursor.getIndex()] - trip_s.times[0]) / 1000;

		// jetzt in Sekunden, Minuten, und/oder Stunden umrechnen
		sb.setLength(0);
		// The times are in milliseconds, so the difference is divided by 1000. For example, 3725 s
		// gives "1 h 2 min", 125 s gives "2 min 05 s" and 42 s gives "42 s". Hours drop the
		// seconds, and the trailing spaces keep a gap before the distance drawn right of center.
		if (time_s >= 3600) {
			sb.append(Long.toString(time_s / 3600)).append(" h ").append(Long.toString((time_s % 3600) / 60))
					.append(" min   ");
		} else if (time_s >= 60) {
			if ((int) (time_s % 60) < 10) {// ausfuehren, wenn nur ein Zeichen
				sb.append(Long.toString(time_s / 60)).append(" min 0").append(Long.toString(time_s % 60));
			} else {
				sb.append(Long.toString(time_s / 60)).append(" min ").append(Long.toString(time_s % 60));
			}
			sb.append(" s   ");
		} else {
			sb.append(Long.toString(time_s)).append(" s   ");
		}

		// toString copies the current contents, so formatDistance can reset and reuse the same
		// builder afterwards.
		return sb.toString();
	}

	// Erzeugt einen String fuer die Strecke von Trip_s bis Index_integer
	private String formatDistance(TrackSession trip_s) {

		// Sums the per-sample distances before the cursor on every frame. For index 3, entries 0,
		// 1 and 2 are added; index 0 yields 0. The leading spaces separate the distance from the
		// time.
		int index_i = cursor.getIndex();

		sb.setLength(0);
		sb.append("   ");
		float fl = 0;
		for (int i = 0; i < index_i; i++)
			fl += trip_s.distances[i];
		sb.append(AppBase.getPrefs().units.format(fl)).append(AppBase.getPrefs().units.getDistanceAbbrev(fl));
		return sb.toString();
	}

	/**
	 * Cycles 1 → 2 → 4 → 1; any other value is left unchanged.
	 */
	private void cycleZoom() {
		switch (zoomLevel) {
		case 1:
			zoomLevel = 2;
			break;
		case 2:
			zoomLevel = 4;
			break;
		case 4:
			zoomLevel = 1;
			break;
		}
	}

	/**
	 * Order matters: the background first, then the series and labels over the grid, and the bar
	 * controls last on top. Series are rebuilt here rather than in onChanged, so a preference
	 * change takes effect on the next frame.
	 */
	@Override
	public void draw(Canvas c) {

		// Das Hintergrundbild zeichnen
		if (backgroundBitmap != null)
			c.drawBitmap(backgroundBitmap, 0, 0, null);

		// Serien neu erzeugen, falls die Einstellung geaendert wurde
		// or, while recording, the track has grown since they were built (they hold one point a sample)
		if (s1 == null || s1.points.length != Math.max(0, trip.getSampleCount() - 1))
			s1 = s2 = s3 = null;
		// Rebuilds each series nulled either by the length check above or by onChanged, using its
		// current preference.
		if (s1 == null) {
			s1 = createSeries(Prefs.Profile.profilW1.getValue());
		}
		if (s2 == null) {
			s2 = createSeries(Prefs.Profile.profilW2.getValue());
		}
		if (s3 == null) {
			s3 = createSeries(Prefs.Profile.profilW3.getValue());
		}

		// Spezialfall: alle 3 sind sichtbar, dann keine Labels
		boolean drawLabels;
		// With all three series visible there are only two label sides for three series, so
		// markers and labels are omitted altogether.
		if (firstVisible && secondVisible && thirdVisible)
			drawLabels = false;
		else
			drawLabels = true;

		// Jetzt die Daten einzeichnen
		if (firstVisible) {
			if (drawLabels) {
				drawLeftMarker(c, p1);
				drawLeftLabels(c, s1);
			}
			drawSeries(c, s1, p1);
		}

		// Series 2 takes the right side if series 1 already uses the left, and the left side
		// otherwise.
		if (secondVisible) {
			if (drawLabels) {
				if (firstVisible) {
					drawRightMarker(c, p2);
					drawRightLabels(c, s2);
				} else {
					drawLeftMarker(c, p2);
					drawLeftLabels(c, s2);
				}
			}
			drawSeries(c, s2, p2);
		}

		// Series 3 gets the left side only when both others are hidden, and the right side
		// otherwise.
		if (thirdVisible) {
			if (drawLabels) {
				if (!firstVisible && !secondVisible) {
					drawLeftMarker(c, p3);
					drawLeftLabels(c, s3);
				} else {
					drawRightMarker(c, p3);
					drawRightLabels(c, s3);
				}
			}
			drawSeries(c, s3, p3);
		}

		// Die Controls der Zoomleiste zeichnen
		drawControls(c);
	}

	/**
	 * Records the start point and clears moved, then claims the gesture if it begins in one of the
	 * three bar buttons or in the plot; otherwise it returns false without setting
	 * touchEventAlreadyStarted.
	 */
	@Override
	public boolean onTouchDown(int x, int y) {
		lastX = startX = x;
		startY = y;
		moved = false;

		if (zoomInRect.contains(x, y)) {
			touchEventAlreadyStarted = true;
			return true;
		}
		if (zoomOutRect.contains(x, y)) {
			touchEventAlreadyStarted = true;
			return true;
		}
		if (zoomResetRect.contains(x, y)) {
			touchEventAlreadyStarted = true;
			return true;
		}
		if (plotRect.contains(x, y)) {
			touchEventAlreadyStarted = true;
			return true;
		}
		return false;
	}

	/**
	 * Matches by identity against the three preference entries and only discards the series; draw
	 * rebuilds it.
	 */
	@Override
	public void onChanged(PrefEntry entry) {
		if (entry == Prefs.Profile.profilW1) {
			s1 = null;
		} else if (entry == Prefs.Profile.profilW2) {
			s2 = null;
		} else if (entry == Prefs.Profile.profilW3) {
			s3 = null;
		}
	}

	/**
	 * Scrubs while the finger is inside the plot: the index delta is -dx / zoom / 2, rounded.
	 * Dragging 40 px to the right at 2x gives round(-10) = -10, so the cursor moves back. lastX is
	 * only updated inside the plot.
	 */
	@Override
	public void onTouchMove(int x, int y) {

		if (touchEventAlreadyStarted) {
			if (plotRect.contains(x, y)) {
				int dx = x - lastX;
				int di = Math.round((-dx / (float) zoomLevel) * 0.5f);
				cursor.move(di);
				lastX = x;
				mapView.moveFposAboveCenter();
			}

			// Once the finger is farther than the tolerance from the start, the gesture stays a
			// drag until the next touch down.
			if (Math.abs(x - startX) + Math.abs(y - startY) > toleranz) {
				moved = true;
			}
		}
	}

	/**
	 * Handles taps only. On a bar button, the right half opens the picker for that series slot and
	 * the left half toggles its visibility; any other tap below the panel top, including inside
	 * the plot, cycles the zoom. It returns true when the tap was consumed.
	 */
	@Override
	public boolean onTouchUp(int x, int y) {

		if (touchEventAlreadyStarted && !moved) {

			// rechte Haelfte: Serie auswaehlen, linke Haelfte: Sichtbarkeit umschalten
			if (zoomInRect.contains(x, y)) {
				if (x > zoomInRect.centerX()) {
					listener.showSeriesPicker(RunData.series1);
				} else {
					firstVisible = !firstVisible;
				}
				touchEventAlreadyStarted = false;
				return true;
			}

			if (zoomOutRect.contains(x, y)) {
				if (x > zoomOutRect.centerX()) {
					listener.showSeriesPicker(RunData.series2);
				} else {
					secondVisible = !secondVisible;
				}
				touchEventAlreadyStarted = false;
				return true;
			}

			if (zoomResetRect.contains(x, y)) {
				if (x > zoomResetRect.centerX()) {
					listener.showSeriesPicker(RunData.series3);
				} else {
					thirdVisible = !thirdVisible;
				}
				touchEventAlreadyStarted = false;
				return true;
			}

			if (y > graphRect.top) {
				cycleZoom();
				touchEventAlreadyStarted = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a preference id to a chart class with its scale maximum; every chart spans samples 0 to
	 * maxIndex. For id 2, a petrol car gives 8000 and any other car 6000. Ids not listed, such as
	 * 1, fall back to the speed chart scaled by maxSpeed.
	 */
	ScaleChart createSeries(int id) {
		final int maxIndex = trip.getSampleCount() - 1;
		float f;
		switch (id) {
		case 2:
			return new LinearChart(plotRect, trip, maxIndex, trip.car.isPetrol() ? 8000 : 6000);
		case 3:
			return new ScaledChart(plotRect, trip, maxIndex, trip.car.getKw());
		case 4:
			f = 12f;
			return new AbsChart(plotRect, trip, maxIndex, f);
		case 5:
			f = 12f;
			return new PositiveChart(plotRect, trip, maxIndex, f);
		case 6:
			return new ToggleChart(plotRect, trip, maxIndex, trip.car.getGears().getGearCount());
		case 7:
			return new PercentChart(plotRect, trip, maxIndex, 100.f);
		case 8:
			f = 0f;
			return new DualChart(plotRect, trip, maxIndex, f);
		case 9:
			return new RangeChart(plotRect, trip, maxIndex, trip.car.getKw());
		case 10:
			f = 0f;
			return new IntegerRangeChart(plotRect, trip, maxIndex, f);
		case 11:
			f = 12f;
			return new NegativeChart(plotRect, trip, maxIndex, f);
		default:
			return new ClampedChart(plotRect, trip, maxIndex, trip.overlay.maxSpeed);
		}
	}

	/**
	 * Undoes the constructor's resources: after the bitmap is recycled, draw must not run again,
	 * and the three listeners are removed so preference changes no longer reach this object.
	 */
	public void release() {
		backgroundBitmap.recycle();
		IntPref pref1 = Prefs.Profile.profilW1;
		pref1.removeListener(this);
		IntPref pref2 = Prefs.Profile.profilW2;
		pref2.removeListener(this);
		IntPref pref3 = Prefs.Profile.profilW3;
		pref3.removeListener(this);
	}

}
