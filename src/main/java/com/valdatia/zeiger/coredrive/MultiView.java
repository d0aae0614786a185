/*
 * Draws a round gauge: a shaded disc, a 220° ring track starting at -200°, a coloured band whose
 * sweep follows the current normalized value, a title, the value caption and a subtitle. Readings
 * arrive through ObdCallback. Non-highlighted scales are fed by onUpdate and highlighted ones by
 * onSnapshot. Each valid reading updates the DialScale, passes through a MovingAverage and goes
 * into a TimedFloatSeries with its timestamp. onDraw reads that series at the current time minus a
 * delay, elapsed, which addSample derives from the first samples. onLayout must run before
 * anything is drawn, because it computes all geometry and shaders from the view size.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.command.TimedFloatSeries;
import app.car.BtPacket;
import obd.connection.ObdCallback;
import com.valdatia.zeiger.ResourceIds;
import com.valdatia.zeiger.StringIds;
import app.ui2.ViewUtils;
import stats.MovingAverage;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

public class MultiView extends View implements ObdCallback {

	// View standards
	Rect bounds;
	/**
	 * Centre of bounds, recomputed in onLayout.
	 */
	Point center;

	// Background
	float outerRadius, innerRadius;
	/**
	 * Bounding squares of the outer and inner ring circles, used by arcTo.
	 */
	RectF outerArcRect, innerArcRect;
	/**
	 * The full grey track, rebuilt on each layout.
	 */
	Path backgroundPath;
	Paint shadowPaint, ringPaint;

	// Text
	Paint topTextPaint, bottomTextPaint, valuePaint;
	String topText = "", bottomText = "";

	// Dial
	DialScale dataType;

	Path progressPath;
	Paint strokePaint, fillPaint = new Paint();
	/**
	 * Starts with a window of 1, meaning no averaging, until setMittelung replaces it.
	 */
	MovingAverage averager;
	/**
	 * The first sample after construction or reset is dropped.
	 */
	boolean skipFirst = true;
	/**
	 * A value of -1 means not yet known. elapsed is the playback delay, in milliseconds, that
	 * getDrawPC subtracts from the current time.
	 */
	long startTime = -1, elapsed = -1;
	TimedFloatSeries animator = new TimedFloatSeries(30);

	String valueText = "";

	int progressColor;

	/**
	 * Android angles run clockwise from 3 o'clock, so the track spans -200° to +20° and leaves a
	 * 140° gap at the bottom.
	 */
	float startAngle;

	public MultiView(Context context, AttributeSet attrs) {
		super(context, attrs);

		strokePaint = new Paint();
		shadowPaint = new Paint();
		ringPaint = new Paint();
		progressPath = new Path();

		averager = new MovingAverage(1);

		progressColor = context.getResources().getColor(
				ResourceIds.highlight);

		startAngle = (float) Math.toRadians(-200f);
		
		// Common style of all text items
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAntiAlias(true);

		// The three copies share the white, centred, antialiased style.
		topTextPaint = new Paint(textPaint);
		topTextPaint.setTypeface(ViewUtils.getTypeface());
		bottomTextPaint = new Paint(textPaint);
		bottomTextPaint.setTypeface(ViewUtils.getTypeface());
		valuePaint = new Paint(textPaint);
		valuePaint.setTypeface(ViewUtils.getTypeface());

		// build the drawtools
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(0xffcccccc);
	}

	/**
	 * For non-highlighted scales, the second sample sets startTime and the third sets the delay.
	 * For example, t2=1000 and t3=1300 give elapsed=350. Highlighted scales get 200 at the second
	 * sample. Every sample after the first goes into the series, even before the delay is known.
	 */
	void addSample(double value, long timestamp) {
		if (skipFirst) {
			skipFirst = false;
			return; // skip first sample
		}

		if (elapsed < 0) {
			if (dataType.isHighlighted()) {
				elapsed = 200; // fixed delay for highlighted options
			}
			else if (startTime < 0) {
				// remember the time of the first sample
				startTime = timestamp;
			} else {
				elapsed = timestamp - startTime + 50; // delay between the first
														// two samples plus 50 ms
			}
		}

		averager.add((float) value);
		animator.add(averager.average(), timestamp);
	}

	/**
	 * Makes the next sample count as the first again, so the delay is recomputed. onDraw replaces
	 * the "-" with the scale's caption whenever a scale is set.
	 */
	void reset() {
		startTime = -1;
		elapsed = -1;
		animator.clear();
		skipFirst = true;

		averager.reset();
		valueText = "-";
		if (dataType != null)
			dataType.resetSmoother();
	}

	/**
	 * Only non-highlighted types are fed here; highlighted ones come through onSnapshot. So each
	 * type is fed by exactly one callback.
	 */
	@Override
	public void onUpdate(BtPacket obdInfo) {
		if (dataType != null && !dataType.isHighlighted()) {
			double value = dataType.readValue(obdInfo);
			// NaN and -1000 mean no reading, so neither the scale nor the series changes.
			if (Double.isNaN(value) || value == -1000)
				return; // ignore missing values

			dataType.setValue(value);
			valueText = dataType.getCaption();
			// onDraw multiplies this value by 220°, so 0.5 gives a 110° band.
			addSample(dataType.getNormalizedValue(), obdInfo.getTimestamp());
		}
	}

	@Override
	public void onSnapshot(BtPacket obdInfo) {
		if (dataType != null && dataType.isHighlighted()) {
			double value = dataType.readValue(obdInfo);
			if (Double.isNaN(value) || value == -1000)
				return; // ignore missing values

			dataType.setValue(value);
			valueText = dataType.getCaption();
			addSample(dataType.getNormalizedValue(), obdInfo.getTimestamp());
		}
	}

	/**
	 * Returns 0 until the delay is known. A NaN from the series is also drawn as 0.
	 */
	float getDrawPC() {
		if (elapsed < 0)
			return 0;
		float pc = animator.valueAt(System.currentTimeMillis() - elapsed);
		return Float.isNaN(pc) ? 0 : pc;
	}

	@Override
	protected void onDraw(Canvas ca) {
		// bounds stays null until the first onLayout, and so do center and the paths.
		if (bounds == null)
			return; // noch nicht gesetzt

		// Static background
		ca.drawCircle(center.x, center.y, bounds.width() / 2, shadowPaint);

		// Dial
		if (dataType != null) {
			valueText = dataType.getCaption();
			float pc = getDrawPC();

			float totalAngle = 220;
			// For example, pc=0.25 gives 55°, a band from -200° to -145°.
			float degrees = totalAngle * pc;

			// The sector is a radial line out at the start, the outer arc clockwise, a radial line
			// in at the end angle, and the inner arc back. rewind reuses the path on every frame.
			progressPath.rewind();
			progressPath.moveTo((float) (center.x + innerRadius * Math.cos(startAngle)),
					(float) (center.y + innerRadius * Math.sin(startAngle)));
			progressPath.lineTo((float) (center.x + outerRadius * Math.cos(startAngle)),
					(float) (center.y + outerRadius * Math.sin(startAngle)));
			progressPath.arcTo(outerArcRect, -200, degrees);
			float endAngle = -200 + degrees;
			double endRadians = Math.toRadians(endAngle);
			progressPath.lineTo((float) (center.x + innerRadius * Math.cos(endRadians)),
					(float) (center.y + innerRadius * Math.sin(endRadians)));
			progressPath.arcTo(innerArcRect, endAngle, -degrees);

			// Background of the dial
			fillPaint.setColor(0xff404040);
			// The track is drawn first, so the coloured band covers it.
			ca.drawPath(backgroundPath, fillPaint);
			
			// Colored progress portion
			fillPaint.setColor(progressColor);
			ca.drawPath(progressPath, fillPaint);
			 
		}

		// Outline of the circle
		ca.drawCircle(center.x, center.y, bounds.width() * 0.495f, strokePaint);
		// Shadows around the circle
		ca.drawCircle(center.x, center.y, bounds.width() / 2 + 1, ringPaint);

		// upper text line
		ca.drawText(topText, center.x, bounds.height() * 0.24f, topTextPaint);
		
		// value in the center
		if (dataType != null)
			ca.drawText(valueText, center.x, bounds.height() * 0.58f, valuePaint);
		else
			// dash if no data
			ca.drawText("\u2010", center.x, bounds.height() * 0.58f, valuePaint);

		// lower text line
		ca.drawText(bottomText, center.x, bounds.height() * 0.75f,
				bottomTextPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		bounds = new Rect(0, 0, r - l, b - t);
		center = new Point(bounds.centerX(), bounds.centerY());

		// Both radii come from the height. A height of 400 gives 164 and 198, a ring 34 px thick.
		float innerRadius = bounds.height() * 0.41f;
		float outerRadius = bounds.height() * 0.495f;
		
		strokePaint.setStrokeWidth(bounds.height() * 0.01f);
		this.innerRadius = innerRadius;
		this.outerRadius = outerRadius;
		
		outerArcRect = new RectF(center.x - outerRadius, center.y - outerRadius, center.x + outerRadius, center.y + outerRadius);
		
		innerArcRect = new RectF(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
		
		backgroundPath = new Path();
		backgroundPath.moveTo((float) (center.x + innerRadius * Math.cos(startAngle)),
				(float) (center.y + innerRadius * Math.sin(startAngle)));
		backgroundPath.lineTo((float) (center.x + outerRadius * Math.cos(startAngle)),
				(float) (center.y + outerRadius * Math.sin(startAngle)));
		backgroundPath.arcTo(outerArcRect, -200, 220);
		double endAngle = Math.toRadians(0 + 20);
		backgroundPath.lineTo((float) (center.x + innerRadius * Math.cos(endAngle)),
				(float) (center.y + innerRadius * Math.sin(endAngle)));
		// Returns along the inner circle from +20° back to -200°, which closes the track.
		backgroundPath.arcTo(innerArcRect, 0 + 20, -220);
		
		
		topTextPaint.setTextSize(bounds.height() * 0.075f);
		bottomTextPaint.setTextSize(bounds.height() * 0.08f);
		valuePaint.setTextSize(bounds.height() * 0.3f);

		// Clock background
		float[] i = new float[] { 0.5f, 1.0f }; // stop positions
		int[] c = new int[] { Color.BLACK, 0xff444444 }; // colors
		// Fades from bottom to top: black up to the middle, then to dark grey at the top edge.
		shadowPaint.setShader(new LinearGradient(bounds.centerX(),
				bounds.bottom, bounds.centerX(), bounds.top, c, i,
				Shader.TileMode.CLAMP));

		// Diagonal from bottom-left to top-right. It is dark at both ends and transparent in the
		// middle, which shades two opposite sides of the rim.
		int[] m = new int[] { Color.argb(230, 0, 0, 0), Color.argb(0, 0, 0, 0),
				Color.argb(0, 0, 0, 0), Color.argb(205, 0, 0, 0) };
		float[] n = new float[] { 0.05f, 0.45f, 0.55f, 1 };
		ringPaint.setShader(new LinearGradient(bounds.left, bounds.bottom,
				bounds.right, bounds.top, m, n, Shader.TileMode.REPEAT));
	}

	/**
	 * A null scale or type 0 leaves dataType null and shows the noDataType text. Otherwise
	 * smoothing is set to 1 and the titles are taken from the scale. Timing and series state are
	 * left as they are.
	 */
	public void setDataType(DialScale type) {
		dataType = type;

		if (type != null && type.getType() != 0) {
			dataType.setSmoothing(1);

			bottomText = dataType.getTitle2();
			topText = dataType.getTitle();

		} else {
			bottomText = getContext().getString(StringIds.noDataType);
			topText = "";
			dataType = null;
		}

		invalidate();
	}

	/**
	 * Replaces the averager with a fresh one of window i, dropping the values it had accumulated.
	 */
	void setMittelung(int i) {
		averager = new MovingAverage(i);
	}
}
