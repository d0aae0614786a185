package com.valdatia.trackdrive.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;

import app.lifecycle.AppBase;
import app.ui2.ScreenMetrics;
import graphics.bitmap.BitmapCache;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.map.peaks.PeakMarker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * The TrackMapRenderer renders the instrument overlay into a bitmap on a
 * background thread. The bitmap contains a track map, some gauges and text
 * labels.
 */

public class TrackMapRenderer {

	DataInterpolator vehicleState;
	TrackSession trip;
	Iterator<PeakMarker> lapIterator;
	PeakMarker currentLap;
	String dateText;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	// The Bitmap in which we perform all drawing operations
	Bitmap bitmap;

	// Bitmap holding the rendered trip path.
	Bitmap pathBitmap;

	// The Canvas is used to draw onto the Bitmap.
	Canvas drawCanvas;

	/**
	 * Clears the output bitmap and asks the render thread to draw a new frame.
	 */
	public void requestRedraw(double targetMillis) {
		// bitmapReady is cleared before the render thread is woken, so waitForBitmap blocks until
		// this new frame is finished instead of returning the previous one.
		bitmap.eraseColor(Color.TRANSPARENT);
		drawCanvas = new Canvas(bitmap);
		bitmapReady = false;
		synchronized (drawLock) {
			// kept until the render thread takes it, so a request made while it is still busy is not lost
			redrawRequested = true;
			drawLock.notify();
		}
	}

	/**
	 * Draws the static labels and the trip path onto the given bitmap.
	 */
	public void drawLabels(Bitmap bitmap) {
		Canvas canvas = new Canvas(bitmap);

		labelPaint.setTextAlign(Align.CENTER);

		// Draw the gauge labels
		canvas.drawText(AppBase.getPrefs().speedPref.getUnitName(),
				middleTopPoint.x, middleTopPoint.y, labelPaint);
		if (!compactLayout)
			canvas.drawText(AppBase.getPrefs().torqueUnit.getUnit(),
					leftTopPoint.x, leftTopPoint.y, labelPaint);
		canvas.drawText(AppBase.getPrefs().scaleLabels.getSecond(),
				rightTopPoint.x, rightTopPoint.y, labelPaint);
		if (!compactLayout)
			canvas.drawText(AppBase.getPrefs().accelerationPref.getUnitName(),
					outerTopPoint.x, outerTopPoint.y, labelPaint);

		// Draw some constant text items
		valuePaint.setTextAlign(Align.LEFT);
		canvas.drawText(trip.car.getName(), carPoint.x, carPoint.y, valuePaint);
		canvas.drawText(trip.info, titlePoint.x, titlePoint.y, valuePaint);
		canvas.drawText(dateText, datePoint.x, datePoint.y, valuePaint);

		// Calculate the size of 'O' so that we can arrange the two text items
		// next to each other
		textBounds.setEmpty();
		// The width of 'O' sets the gap, 20% of one character, between the right-aligned elevation
		// and pressure values and their unit labels.
		labelPaint.getTextBounds("O", 0, 1, textBounds);

		// labelPaint and valuePaint are shared with drawFrame, which sets their alignment again
		// before drawing.
		labelPaint.setTextAlign(Align.LEFT);
		canvas.drawText(AppBase.getPrefs().elevationPref.getUnitName(),
				elevationPoint.x + textBounds.width() * 0.2f,
				elevationPoint.y, labelPaint);
		canvas.drawText(AppBase.getPrefs().pressurePref.getUnitName(),
				pressurePoint.x + textBounds.width() * 0.2f,
				pressurePoint.y, labelPaint);

		// Draw the trip path
		canvas.drawBitmap(pathBitmap, 0, 0, bitmapPaint);
	}

	public TrackMapRenderer(Context ctx, int canvasWidth, int canvasHeight,
			TrackSession trip, DataInterpolator vehicleState) {

		this.vehicleState = vehicleState;
		float relativeHeight;

		// Start the bitmap creation thread.
		renderThread.start();
		renderThread.setName("Bitmap Thread 1");
		renderThread.setPriority(Thread.MAX_PRIORITY);

		// Sort the overlay peaks by their increasing time (position).
		this.trip = trip;
		// advanceLap walks peaks by increasing position, which the per-frame position checks in
		// drawFrame rely on.
		Collections.sort(trip.overlay.markers, new Comparator<PeakMarker>() {
			public int compare(PeakMarker lhs, PeakMarker rhs) {
				return lhs.getPos() - rhs.getPos();
			}
		});

		// Iterate over the distinct peaks in order.
		ArrayList<PeakMarker> peakList = new ArrayList<PeakMarker>();
		// contains() relies on PeakMarker.equals, so equal peaks are kept only once, in the order
		// of their first occurrence.
		for (PeakMarker data : trip.overlay.markers)
			if (!peakList.contains(data))
				peakList.add(data);

		lapIterator = peakList.iterator();
		advanceLap();

		// Store the formatted trip date and time for the labels.
		Calendar tripTime = Calendar.getInstance();
		tripTime.setTimeInMillis(trip.getStartTime());
		// The date uses the device's locale format. The time is always 24-hour "HH:mm".
		dateText = String.format("%s, %s", DateFormat.getDateFormat(ctx)
				.format(new Date(tripTime.getTimeInMillis())),
				timeFormat.format(tripTime.getTime()));

		// Prepare the default paint used for basic drawing.
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setColor(Color.RED);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(Color.RED);

		// The canvas will be drawn onto the bitmap
		bitmap = Bitmap
				.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);

		// Create a square bitmap of the trip path.
		float pathSize = canvasHeight * 0.33f;
		pathBitmap = createPathBitmap(pathSize, pathSize);

		double width = canvasWidth;
		double height = canvasHeight;

		// Gauge ring bitmaps in two sizes, shared by the gauges.
		int ringSize = (int) (width * 0.11);
		Bitmap ring = BitmapCache.getBitmap(ctx.getResources(), DrawableIds.GAUGE_RING,
				ringSize, ringSize, true);
		int bigRingSize = (int) (width * 0.18);
		Bitmap bigring = BitmapCache.getBitmap(ctx.getResources(),
				DrawableIds.GAUGE_RING, bigRingSize, bigRingSize, true);

		leftIcon = new MarkerIcon(ring,
				width * 0.21666666666666667, height * 0.8898148148148148);
		leftTopPoint = new Point(leftIcon.position.x,
				(int) (height * 0.9314814814814815));
		leftBottomPoint = new Point(leftIcon.position.x,
				(int) (height * 0.9638888888888889));

		middleIcon = new MarkerIcon(bigring,
				width * 0.3671875, height * 0.8277777777777777);
		middleTopPoint = new Point(middleIcon.position.x,
				(int) (height * 0.8916666666666667));
		middleBottomPoint = new Point(middleIcon.position.x,
				(int) (height * 0.9444444444444444));

		rightIcon = new MarkerIcon(bigring,
				width * 0.6328125, height * 0.8277777777777777);
		rightTopPoint = new Point(rightIcon.position.x,
				(int) (height * 0.8916666666666667));
		rightBottomPoint = new Point(rightIcon.position.x,
				(int) (height * 0.9444444444444444));

		outerRightIcon = new MarkerIcon(ring,
				width * 0.7833333333333333, height * 0.8898148148148148);
		outerTopPoint = new Point(outerRightIcon.position.x,
				(int) (height * 0.9314814814814815));
		outerBottomPoint = new Point(outerRightIcon.position.x,
				(int) (height * 0.9638888888888889));

		// Prepare all the text paints. Text sizes are calculated relative to
		// the canvas dimensions (not the screen density!).
		labelPaint = new Paint();
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		relativeHeight = canvasHeight;
		labelPaint.setTextAlign(Align.CENTER);
		// Example: at a canvas height of 1080 the sizes are 18 (label), 27 (value), 36 (unit),
		// about 56.8 (big), 67.5 (digit) and about 30.9 (small).
		labelPaint.setTextSize(relativeHeight / 60);
		labelPaint.setTypeface(Typeface.createFromAsset(ctx.getAssets(),
				"fonts/BMWTABd0.ttf"));
		valuePaint = new Paint(labelPaint);
		valuePaint.setTextSize(relativeHeight / 40);
		unitPaint = new Paint(labelPaint);
		unitPaint.setTextSize(relativeHeight / 30);
		bigPaint = new Paint(labelPaint);
		bigPaint.setTextSize(relativeHeight / 19);
		digitPaint = new Paint(labelPaint);
		digitPaint.setTextSize(relativeHeight / 16);
		smallPaint = new Paint(labelPaint);
		smallPaint.setTextSize(relativeHeight / 35);

		// Positions of the text (and some graphic items) relative to the
		// canvas size.
		carPoint = new Point((int) (width * 0.01),
				(int) (height * 0.99));
		titlePoint = new Point((int) (width * 0.01),
				(int) (height * 0.95));
		datePoint = new Point((int) (width * 0.01),
				(int) (height * 0.91));

		speedPoint = new Point((int) (width * 0.99),
				(int) (height * 0.91));
		lapTimePoint = new Point((int) (width * 0.99),
				(int) (height * 0.87));

		if (compactLayout){
			speedPoint = new Point((int) (width * 0.24),
					(int) (height * 0.95));
			lapTimePoint = new Point((int) (width * 0.8),
					(int) (height * 0.95));
		}
		
		brakeRect = new Rect((int) (width * 0.4734375),
				(int) (height * 0.7611111111111111),
				(int) (width * 0.4942708333333333),
				(int) (height * 0.8907407407407407));

		throttleRect = new Rect((int) (width * 0.5057291666666667),
				(int) (height * 0.7611111111111111),
				(int) (width * 0.5265625),
				(int) (height * 0.8907407407407407));
		
		float[] gradPos = { 0, 1 };
		int[] gradGreen = { Color.rgb(12, 63, 12), Color.rgb(25, 127, 25) };
		int[] gradRed = { Color.rgb(127, 0, 0), Color.rgb(242, 0, 0) };
		// Both gradients span the shared vertical range of the two bars, dark at the bottom and
		// bright at the top. Outside that range CLAMP repeats the end colours.
		throttleGradient = new LinearGradient(brakeRect.left, brakeRect.bottom,
				brakeRect.left, throttleRect.top, gradGreen, gradPos, TileMode.CLAMP);
		brakeGradient = new LinearGradient(brakeRect.left, brakeRect.bottom,
				brakeRect.left, throttleRect.top, gradRed, gradPos, TileMode.CLAMP);

		throttleLabelPoint = new Point(
				(int) (width * 0.5161458333333333),
				(int) (height * 0.9120370370370371));
		brakeLabelPoint = new Point(
				(int) (width * 0.48385416666666664),
				(int) (height * 0.9120370370370371));

		// The values are drawn right-aligned in drawFrame. In metric they end at the throttle
		// bar's centre, otherwise at its left edge.
		if (AppBase.getPrefs().elevationPref.isMetric())
			elevationPoint = new Point(throttleRect.centerX(),
					(int) (height * 0.7509259259259259));
		else
			elevationPoint = new Point(throttleRect.left,
					(int) (height * 0.7509259259259259));
		if (AppBase.getPrefs().pressurePref.isMetric())
			pressurePoint = new Point(throttleRect.centerX(),
					(int) (height * 0.95));
		else
			pressurePoint = new Point(throttleRect.left,
					(int) (height * 0.95));

		flagPoint = new Point((int) (width * 0.5),
				(int) (height * 0.6990740740740741));
		
		flashRect1 = new Rect((int) (width * 0.3359375),
				(int) (height * 0.8981481481481481),
				(int) (width * 0.3984375),
				(int) (height * 0.9537037037037037));
		flashRect2 = new Rect((int) (width * 0.59375),
				(int) (height * 0.8981481481481481),
				(int) (width * 0.671875),
				(int) (height * 0.9537037037037037));
		flashRect3 = new Rect((int) (width * 0.7625),
				(int) (height * 0.9342592592592592),
				(int) (width * 0.8041666666666667),
				(int) (height * 0.9703703703703703));
		flashRect4 = new Rect((int) (width * 0.46875),
				(int) (height * 0.9203703703703704),
				(int) (width * 0.53125),
				(int) (height * 0.9564814814814815));
		flashRect5 = new Rect((int) (width * 0.4661458333333333),
				(int) (height * 0.7212962962962963),
				(int) (width * 0.5338541666666666),
				(int) (height * 0.7574074074074074));
		barScale = width * 0.06875;
		// left and right start equal. drawFrame moves only right, and left stays the bar's zero
		// point at mid-width.
		barRect = new Rect((int) (width * 0.5),
				(int) (height * 0.9694444444444444),
				(int) (width * 0.5),
				(int) (height * 0.9805555555555555));

		markerRadius = canvasWidth * 0.005f;
		computeCumulativeDistances();
	}

	/**
	 * Renders the trip route to a bitmap using anti-aliasing.
	 */
	private Bitmap createPathBitmap(float width, float height) {
		Paint pathPaint;

		// We aim for a margin of 5% on each side.
		int iWidth = (int) width;
		int iHeight = (int) height;
		int renderWidth = (int) (iWidth * 0.9);
		int renderHeight = (int) (iHeight * 0.9);
		int margin = (int) (iWidth * 0.05);

		Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		pathPaint.setStrokeCap(Cap.ROUND);

		try {

			// Project the trip path into integer coordinates relative to the
			// first point.
			int[] rawPath = new int[trip.getSampleCount() * 2];
			Point projection = new Point();
			projectToPoint(trip.positions[0], projection);
			// Coordinates are kept relative to the first sample, so the first point is (0, 0).
			// This is why the bounds start at zero and the else-if tests below cannot skip a new
			// extreme.
			int xBase = projection.x;
			int yBase = projection.y;
			rawPath[0] = rawPath[1] = 0;
			int minX = 0;
			int maxX = 0;
			int minY = 0;
			int maxY = 0;
			for (int pos = 2; pos < rawPath.length; pos += 2) {
				projectToPoint(trip.positions[pos/2], projection);
				rawPath[pos] = projection.x - xBase;
				rawPath[pos + 1] = projection.y - yBase;
				
				// Update the computed bounds.
				if (rawPath[pos] < minX)
					minX = rawPath[pos];
				else if (rawPath[pos] > maxX)
					maxX = rawPath[pos];
				if (rawPath[pos + 1] < minY)
					minY = rawPath[pos + 1];
				else if (rawPath[pos + 1] > maxY)
					maxY = rawPath[pos + 1];
			}

			// We want to map the trip size to the available rendering space
			// while maintaining the aspect ratio. Then we add a margin.
			float spanX = maxX - minX;
			float spanY = maxY - minY;
			float scaleX = Math.abs(spanX / (float) renderWidth);
			float scaleY = Math.abs(spanY / (float) renderHeight);
			float scale;
			float cX, cY;
			// The larger of the two ratios sets the scale, so the longer side fills its span and
			// the shorter side is centred. The 1.1 factor leaves about 9% slack inside the 90%
			// render area. Example: spans 1000 by 500 in a 90 by 90 area give scale 12.22, and cY
			// = (1100 - 500) / 2 - minY = 300 - minY.
			if (scaleY >= scaleX) {
				scale = scaleY * 1.1f;
				cX = (renderWidth * scale - spanX) / 2.0f - minX;
				cY = -minY;
			} else {
				scale = scaleX * 1.1f;
				cX = -minX;
				cY = (renderHeight * scale - spanY) / 2.0f - minY;
			}

			// Scale the path into the bitmap and draw it.
			pathPoints = new int[rawPath.length];
			pathPoints[0] = (int) ((rawPath[0] + cX) / scale + margin);
			pathPoints[1] = (int) ((rawPath[1] + cY) / scale + margin);
			pathPaint.setColor(Color.GRAY);
			pathPaint.setStrokeWidth(3.0f);

			for (int pos = 2; pos < rawPath.length; pos += 2) {
				pathPoints[pos] = Math.round((rawPath[pos] + cX) / scale + margin);
				pathPoints[pos + 1] = Math.round((rawPath[pos + 1] + cY) / scale + margin);
				// A segment is drawn only when it moves at least one pixel, so runs of samples
				// that round to the same pixel add no zero-length strokes.
				if ((pathPoints[pos] != pathPoints[pos - 2])
						|| (pathPoints[pos - 1] != pathPoints[pos + 1]))
					canvas.drawLine(pathPoints[pos - 2], pathPoints[pos - 1],
							pathPoints[pos], pathPoints[pos + 1], pathPaint);
			}
		} catch (Exception ex) {
			Log.e("test", "EX", ex);
		}
		return bitmap;
	}

	// Running sum of the per-sample distances, indexed by sample.
	int[] cumulativeDistances;

	// Compute the running sum for each sample. It is shown as the trip
	// distance for the current segment.
	void computeCumulativeDistances() {
		int sampleCount = trip.getSampleCount();
		cumulativeDistances = new int[sampleCount];
		for (int i = 1; i < sampleCount; i++) {
			// index 0 stays 0. Each step truncates to int, so fractions are not carried over: two
			// steps of 0.6 each leave the sum at 0.
			cumulativeDistances[i] = (int) (cumulativeDistances[i - 1] + trip.distances[i]);
		}
	}

	// Highlight countdown and value of the most recent peak per gauge
	int flashCounter1; float flashValue1;
	int flashCounter2; float flashValue2;
	int flashCounter3; float flashValue3;
	int flashCounter4; float flashValue4;
	int flashCounter5; float flashValue5;
	MarkerIcon leftIcon;
	MarkerIcon middleIcon;
	MarkerIcon rightIcon;
	MarkerIcon outerRightIcon;
	int[] pathPoints;
	Paint labelPaint;
	Paint valuePaint;
	Paint unitPaint;
	Paint bigPaint;
	Paint digitPaint;
	Paint smallPaint;
	Paint fillPaint = new Paint();
	Paint gaugePaint = new Paint();
	Paint bitmapPaint;
	Paint strokePaint;
	Point leftTopPoint, leftBottomPoint;
	Point middleTopPoint, middleBottomPoint;
	Point rightTopPoint, rightBottomPoint;
	Point outerTopPoint, outerBottomPoint, carPoint;
	Point titlePoint, datePoint, speedPoint; 
	Point lapTimePoint, throttleLabelPoint;
	Point brakeLabelPoint, flagPoint, elevationPoint, pressurePoint;
	Rect flashRect1, flashRect2, flashRect3, flashRect4, flashRect5;
	Rect brakeRect, throttleRect, barRect;
	LinearGradient brakeGradient, throttleGradient;
	double barScale = 0.0f;
	float markerRadius;

	// On smaller devices some of the instruments are omitted.
	private boolean compactLayout = ScreenMetrics.isSmallScreen();
	
	/**
	 * The renderer thread runs in the background and generates a gauge overlay
	 * bitmap whenever requested.
	 */
	boolean running = true;
	final Object drawLock = new Object();
	boolean redrawRequested = false;
	boolean bitmapReady = false;
	final Object readyLock = new Object();
	
	Thread renderThread = new Thread() {
		public void run() {

			// An interrupt skips the draw and re-checks running. This is how release stops the
			// thread.
			while (running) {
				// Wait for a redraw request to occur.
				synchronized (drawLock) {
					try {
						while (!redrawRequested && running)
							drawLock.wait();
					} catch (InterruptedException e) {
						continue;
					}
					if (!running)
						break;
					redrawRequested = false;
				}
				
				// Perform the redraw.
				drawFrame();
				
				// Notify the UI thread if it is waiting for the bitmap to be
				// completed.
				synchronized (readyLock){
					bitmapReady = true;
					readyLock.notify();
				}
			}
		}
	};
	
	// Scratch rectangle used for text bounds and the gauge bars.
	Rect textBounds = new Rect();

	/**
	 * This function is called in the background thread when a redraw is
	 * necessary.
	 */
	void drawFrame() {
		Canvas canvas = drawCanvas;
		int myInt;

		// Speed
		unitPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextAlign(Align.CENTER);
		while ((currentLap != null)
				&& (currentLap.getPos() < vehicleState.segmentIndex))
			advanceLap();
		// Peaks are consumed strictly in sorted order through currentLap. A gauge reacts only when
		// the pending peak sits exactly at the current segment and has that gauge's type. Several
		// peaks at one position can be consumed in one frame, in the order speed (1), rpm (2),
		// power (3), longitudinal acceleration (5 or 6), lateral acceleration (4).
		if ((currentLap != null)
				&& (currentLap.getPos() == vehicleState.segmentIndex)
				&& (currentLap.getType() == 1)) {
			// Each highlight lasts 60 frames. During those frames the peak value replaces the live
			// value and a red frame is drawn around it.
			flashCounter1 = 60;
			flashValue1 = currentLap.getValue();
			advanceLap();
		}
		if (flashCounter1 > 0) {
			flashCounter1--;
			canvas.drawRect(flashRect1, strokePaint);
			canvas.drawText(AppBase.getPrefs().speedPref.formatValue(flashValue1),
					middleBottomPoint.x, middleBottomPoint.y, bigPaint);
		} else {
			canvas.drawText(
					AppBase.getPrefs().speedPref.formatValue(vehicleState.speedKmh),
					middleBottomPoint.x, middleBottomPoint.y, bigPaint);
		}

		// Torque
		if (!compactLayout)
			canvas.drawText(AppBase.getPrefs().torqueUnit.format(vehicleState.torque),
					leftBottomPoint.x, leftBottomPoint.y, unitPaint);

		// Rpm
		if ((currentLap != null)
				&& (currentLap.getPos() == vehicleState.segmentIndex)
				&& (currentLap.getType() == 2)) {
			flashCounter2 = 60;
			flashValue2 = currentLap.getValue();
			advanceLap();
		}
		if (flashCounter2 > 0) {
			flashCounter2--;
			canvas.drawRect(flashRect2, strokePaint);
			canvas.drawText(
					AppBase.getPrefs().scaleLabels.formatSignedRounded(flashValue2),
					rightBottomPoint.x, rightBottomPoint.y, bigPaint);
		} else {
			canvas.drawText(
					AppBase.getPrefs().scaleLabels.formatSignedRounded(vehicleState.rpm),
					rightBottomPoint.x, rightBottomPoint.y, bigPaint);
		}

		// Power
		if ((currentLap != null)
				&& (currentLap.getPos() == vehicleState.segmentIndex)
				&& (currentLap.getType() == 3)) {
			flashCounter3 = 60;
			flashValue3 = currentLap.getValue();
			advanceLap();
		}
		if (flashCounter3 > 0) {
			flashCounter3--;
			canvas.drawRect(flashRect3, strokePaint);
			canvas.drawText(AppBase.getPrefs().accelerationPref.format(flashValue3),
					outerBottomPoint.x, outerBottomPoint.y, unitPaint);
		} else {
			if (!compactLayout)
				canvas.drawText(AppBase.getPrefs().accelerationPref.format(vehicleState.power),
					outerBottomPoint.x, outerBottomPoint.y, unitPaint);
		}

		// Trip time
		myInt = (int) (vehicleState.requestedPosition / 1000.0);
		// requestedPosition is in milliseconds. Example: 125400 ms gives 125 s, shown as "2 min
		// 05s".
		String text = String.format("%d min %02ds", (myInt / 60), myInt % 60);
		valuePaint.setTextAlign(Align.RIGHT);
		canvas.drawText(text, lapTimePoint.x, lapTimePoint.y, valuePaint);

		// Trip distance
		float dist = cumulativeDistances[vehicleState.segmentIndex];
		String distanceText = String.format("%s %s",
				AppBase.getPrefs().distanceUnits.formatValue(dist),
				AppBase.getPrefs().distanceUnits.getDistanceAbbrev(dist));
		canvas.drawText(distanceText, speedPoint.x, speedPoint.y, valuePaint);

		// Throttle
		textBounds.set(throttleRect);
		// throttle is a fraction of the bar height. Example: 0.25 on a 140 px bar puts the top 35
		// px above the bottom.
		textBounds.top = (int) (throttleRect.bottom - throttleRect.height() * vehicleState.throttle);
		gaugePaint.setShader(throttleGradient);
		canvas.drawRect(textBounds, gaugePaint);
		canvas.drawText("THR", throttleLabelPoint.x, throttleLabelPoint.y,
				labelPaint);

		// Brake
		textBounds.set(brakeRect);
		// The brake bar appears only at -2 or below and reaches full height at -10. Example: -5
		// fills half of brakeRect, and -12 is capped at full.
		if (vehicleState.accelY <= -2) {
			gaugePaint.setShader(brakeGradient);
			textBounds.top = (int) (brakeRect.bottom - brakeRect.height()
					* Math.min(vehicleState.accelY / -10.0, 1.0));
			canvas.drawRect(textBounds, gaugePaint);
		}
		canvas.drawText("BRK", brakeLabelPoint.x, brakeLabelPoint.y, labelPaint);

		// Longitudinal acceleration
		if ((currentLap != null)
				&& (currentLap.getPos() == vehicleState.segmentIndex)
				&& ((currentLap.getType() == 5) || (currentLap
						.getType() == 6))) {
			flashCounter5 = 60;
			flashValue5 = currentLap.getValue();
			advanceLap();
		}
		unitPaint.setTextAlign(Align.RIGHT);
		if (flashCounter5 > 0) {
			flashCounter5--;
			canvas.drawRect(flashRect5, strokePaint);
			canvas.drawText(
					AppBase.getPrefs().elevationPref.formatValue(flashValue5),
					elevationPoint.x, elevationPoint.y, unitPaint);
		} else {
			canvas.drawText(
					AppBase.getPrefs().elevationPref.formatValue(vehicleState.accelY),
					elevationPoint.x, elevationPoint.y, unitPaint);
		}

		// Lateral acceleration bar, clamped to [-1, 1] of the bar scale
		double val = vehicleState.accelX;
		// Example: 7.5 gives 0.5. With width 1920, barScale is 132, so the bar ends 66
		// px right of centre. Negative values extend it left, with right below left.
		val /= 15.0f;
		val = Math.max(Math.min(val, 1), -1);
		double iVal = val * barScale;
		barRect.right = (int) (barRect.left + iVal);
		canvas.drawRect(barRect, fillPaint);
		float r = barRect.height();
		canvas.drawCircle(barRect.left, barRect.centerY(), r, fillPaint);
		canvas.drawCircle((float) (barRect.left + iVal), barRect.centerY(),
				r * 1.25f, fillPaint);

		// Lateral acceleration
		if ((currentLap != null)
				&& (currentLap.getPos() == vehicleState.segmentIndex)
				&& (currentLap.getType() == 4)) {
			flashCounter4 = 60;
			flashValue4 = currentLap.getValue();
			advanceLap();
		}
		unitPaint.setTextAlign(Align.RIGHT);
		if (flashCounter4 > 0) {
			flashCounter4--;
			canvas.drawRect(flashRect4, strokePaint);
			canvas.drawText(AppBase.getPrefs().pressurePref.formatValue(flashValue4),
					pressurePoint.x, pressurePoint.y, unitPaint);
		} else {
			canvas.drawText(AppBase.getPrefs().pressurePref.formatValue(vehicleState.accelX),
					pressurePoint.x, pressurePoint.y, unitPaint);
		}
		// Only positive gears are shown as a number; zero or less shows "-".
		if (trip.gears[vehicleState.segmentIndex] > 0) {
			String myText = Integer
					.toString((trip.gears[vehicleState.segmentIndex]));
			canvas.drawText(myText, flagPoint.x, flagPoint.y, digitPaint);
		} else {
			canvas.drawText("-", flagPoint.x, flagPoint.y, digitPaint);
		}

		// Draw the position on the chart
		int markerIndex = vehicleState.segmentIndex * 2;
		canvas.drawCircle(pathPoints[markerIndex], pathPoints[markerIndex + 1],
				markerRadius, fillPaint);
	}

	/**
	 * Converts a Google coordinate to map coordinates used for rendering
	 * (Mercator projection, scaled by 10).
	 */
	static final double EARTH_RADIUS = 6378137.0;

	void projectToPoint(LatLng coord, Point point) {
		// Standard spherical Mercator using the WGS84 equatorial radius in metres. Both axes are
		// scaled by 10 before rounding to int. y is negated so that north points up in bitmap
		// coordinates.
		double ty = Math.log(Math.tan(Math.toRadians(coord.latitude) / 2.0
				+ Math.PI / 4)) * EARTH_RADIUS * -10.0;
		double tx = Math.toRadians(coord.longitude) * EARTH_RADIUS * 10.0;
		point.y = (int) Math.round(ty);
		point.x = (int) Math.round(tx);
	}

	/**
	 * Updates the currentLap variable to point to the peak marker of
	 * significance.
	 */
	void advanceLap() {

		// currentLap becomes null once all peaks are used. Every check in drawFrame tests for null
		// first.
		currentLap = lapIterator.hasNext() ? lapIterator.next() : null;
	}

	/**
	 * Releases the bitmaps and stops the renderer thread.
	 */
	public void release() {
		
		if (released)
			return;
		
		released = true;
		
		// Tell the renderer thread to stop processing.
		synchronized (drawLock) {
			// running is cleared before the interrupt, so the woken render thread leaves its loop
			// instead of waiting again.
			running = false;
			renderThread.interrupt();
		}
		// a frame it is drawing still needs the bitmaps and the trip
		try {
			renderThread.join();
		} catch (InterruptedException e) {
		}
		
		bitmap.recycle();
		bitmap = null;
		// the ring bitmaps of the icons belong to BitmapCache, which hands them out again
		pathBitmap.recycle();
		leftIcon = null;
		middleIcon = null;
		rightIcon = null;
		outerRightIcon = null;
		lapIterator = null;
		trip = null;
	}
	
	/**
	 * Stores a bitmap and its position on the screen.
	 */
	class MarkerIcon {
		public Bitmap bitmap;
		public Point position;

		public MarkerIcon(Bitmap bitmap, double x, double y) {
			this.bitmap = bitmap;
			// Coordinates are truncated to whole pixels.
			this.position = new Point((int) x, (int) y);
			bitmap.getWidth();
			int top = this.position.y;
			bitmap.getHeight();
		}
	}

	// Only release the instance once.
	boolean released = false;
	
	/**
	 * Returns the generated bitmap once it is available. The calling thread is
	 * blocked until then.
	 */
	public Bitmap waitForBitmap(){
		
		// The loop re-checks bitmapReady after every wake-up, and an interrupt only restarts the
		// wait.
		while(true){
			synchronized (readyLock) {
				if(bitmapReady)
					return bitmap;
				try {
					readyLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
