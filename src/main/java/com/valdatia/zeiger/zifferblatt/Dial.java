/*
 * Builds a gauge face once, in the constructor, into a bitmap that draw() then copies onto the
 * canvas. The face is made of an optional background arc (default theme only), the drawOverlay
 * hook, the style's number bitmap and scale labels placed around a circle. drawNeedles paints the
 * coloured segment ring on each call, from three fractions between 0 and 1. It rotates
 * needleBounds around the centre once per segment. setScaleType supplies the segment count and
 * setAngleRange supplies the angles, and both must run before the face is built.
 */
package com.valdatia.zeiger.zifferblatt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.ui2.ViewUtils;

/**
 * Ein Zifferblatt mit Skala, Beschriftung und Segmentanzeige.
 */
public class Dial
{
	// Drawing positions
	public float startAngle, endAngle;
	public float sweepAngle;
	/**
	 * Number of segments drawn by drawNeedles; only setScaleType assigns it, so it stays 0 if no
	 * scale case ever matched.
	 */
	protected int segmentCount;

	private Paint labelPaint = new Paint();
	private Paint needlePaint = new Paint();
	private Paint ringPaint = new Paint();
	private Paint arcPaint = new Paint();

	// Layout info
	Context context;
	DialStyle style;
	/**
	 * The unrotated segment rectangle at the 12 o'clock position; drawNeedles rotates the canvas
	 * about the centre to place each copy. It is assigned only when the model has scale labels.
	 */
	Rect needleBounds;
	Rect bounds;
	GaugeModel gaugeModel;

	Bitmap faceBitmap;



	public Dial(Context context, DialStyle cs, Rect b, GaugeModel model)
	{
		this(context, cs, b, model, 0);
	}



	public Dial(Context context, DialStyle cs, Rect b, GaugeModel model, float angleOffset)
	{
		this.context = context;
		this.style = cs;
		this.bounds = b;
		this.gaugeModel = model;

		// Must run before drawNeedles so segmentCount matches the model's scale.
		setScaleType(gaugeModel.getScale());

		labelPaint.setTypeface(ViewUtils.getDefaultTypeface());
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setFakeBoldText(true);

		needlePaint.setColor(0xffa00000);
		needlePaint.setStyle(Paint.Style.FILL);
		needlePaint.setAntiAlias(true);

		ringPaint.setColor(0xffffff00);
		ringPaint.setStrokeWidth(2);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setAntiAlias(true);
		
		arcPaint.setColor(Color.WHITE);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);
		arcPaint.setStrokeCap(Paint.Cap.BUTT);

		labelPaint.setColor(style.getTextColor());
		labelPaint.setTextSize(b.height() * 0.045f);

		// The arc and label positions below read startAngle, endAngle and sweepAngle, so the
		// angles must be set first.
		setAngleRange(angleOffset);

		// First pass: create the face, then the digits.
		Bitmap bg = style.createNumberBitmap(this.context, b.width(), b.height(), model.getScale());
		Bitmap bm = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);

		c.save();

		// Arc behind the scale
		if (style.isDefaultTheme())
		{
			float circleInset = 0.089f * b.width();
			RectF bgb = new RectF(b.left + circleInset, b.top + circleInset, b.right - circleInset, b.bottom - circleInset);
			float circleWidth =  0.05f * b.width();
			
			arcPaint.setStrokeWidth(circleWidth);
			// Dial wird auf -90 ausgerichtet
			float start =   startAngle - 90f - 2f;
			float sweep =  sweepAngle + 2f + 2f;

			c.drawArc(bgb, start, sweep, false, arcPaint);
		}
		
		// This rotation applies only to the overlay and the number bitmap. restore() removes it
		// before the labels are drawn, because the label angles already include the offset through
		// startAngle.
		c.rotate(angleOffset, b.centerX(), b.centerY());
		
		drawOverlay(c, bounds);
		c.drawBitmap(bg, 0, 0, null);
		
		c.restore();

		String[] scaleLabels = model.getScaleLabels();
		if (scaleLabels != null)
		{
			int segments = scaleLabels.length;
			double startDegrees = startAngle;
			float sweepDegrees = endAngle - startAngle;
			// Labels span the whole sweep with one at each end: 12 labels over 220 degrees are 20
			// degrees apart.
			double dd = sweepDegrees / (segments - 1);

			Rect tb = new Rect();
			labelPaint.getTextBounds("0", 0, 1, tb);
			float textHeight = tb.height();
			float rad2 = 0.5f * b.height() * style.getPivotRatio();

			// Rechteck eines Segments der Anzeige
			float rx = style.getShadowOffset();
			needleBounds = new Rect((int) (b.centerX() - b.width() * style.getScaleFactor(model.getScale())),
					(int) (b.top + b.height() * (rx + 0.045f)), (int) (b.centerX() + b.width()
							* style.getScaleFactor(model.getScale())), (int) (b.top + b.height() * (rx + 0.065f)));

			// Scale labels
			for (int i = 0; i < segments; ++i)
			{
				double ff = startDegrees + i * dd + 0f;
				float textWidth = labelPaint.measureText(scaleLabels[i]);
				// sin and -cos measure angles clockwise from 12 o'clock. Each label is pulled
				// inward by half its size so it stays inside radius rad2; at ff = 0, x is the
				// centre and y = centerY - (rad2 - textHeight/2).
				int x = (int) (b.centerX() + (rad2 - 0.5 * textWidth) * Math.sin(Math.toRadians(ff)));
				int y = (int) (b.centerY() - (rad2 - 0.5 * textHeight) * Math.cos(Math.toRadians(ff)));

				// The text is drawn with its centre on (x, y): the baseline moves down by half the
				// digit height.
				c.drawText(scaleLabels[i], x, y + 0.5f * textHeight, labelPaint);
			}
		}

		faceBitmap = bm;
	}



	public void recycle()
	{
		Bitmap bmap = faceBitmap;
		faceBitmap = null;
		// faceBitmap is cleared before recycling, so later draw() calls return without touching
		// the recycled bitmap.
		bmap.recycle();
	}



	/**
	 * Hook for subclasses; it is called with the canvas rotated by angleOffset and before the
	 * number bitmap, so anything drawn here sits beneath it.
	 */
	protected void drawOverlay(Canvas canvas, Rect b)
	{
	}



	void drawNeedles(Canvas canvas, double[] svalues)
	{
		if (bounds == null || gaugeModel == null)
			return;

		final int colorCtrl = style.getWarningColor();
		final int colorPower = gaugeModel.isInverted() ? colorCtrl : style.getAccentColor();
		final int colorIdle = style.getTickColor();

		// Fractions become segment indices: with 28 segments, 0.25, 0.5 and 0.75 give 7, 14 and
		// 21.
		int start = (int) Math.round(svalues[0] * segmentCount);
		int mid = (int) Math.round(svalues[1] * segmentCount);
		int end = (int) Math.round(svalues[2] * segmentCount);

		if (!style.isDefaultStyle() && start == mid && mid == end)
		{
			// Nothing to draw.
			return;
		}

		// Default style: every segment, otherwise only the segments from start to end.
		double step = sweepAngle / segmentCount;
		int cx = bounds.centerX(), cy = bounds.centerY();

		canvas.save();
		// The start is half a step back and each loop pass rotates a full step before drawing, so
		// segment i is centred at startAngle + (i + 0.5) * step.
		canvas.rotate((float) (startAngle - 0.5 * step), cx, cy);

		if (style.isDefaultStyle())
		{
			for (int i = 0; i < segmentCount; ++i)
			{
				canvas.rotate((float) step, cx, cy);

				// With 28 segments and indices 7/14/21, segments 0–6 and 21–27 take the idle
				// colour, 7–13 the power colour and 14–20 the control colour.
				if (i < start || i >= end)
				{
					needlePaint.setColor(colorIdle);
				}
				else
				{
					if (i < mid)
						needlePaint.setColor(colorPower);
					else
						needlePaint.setColor(colorCtrl);
				}
				canvas.drawRect(needleBounds, needlePaint);
			}
		}
		else
		{
			// Skips the first start segments so the loop below draws only segments start through
			// end - 1, at the same angles the default branch uses.
			canvas.rotate((float) (step * start), cx, cy);

			for (int i = start; i < end; ++i)
			{
				canvas.rotate((float) step, cx, cy);

				if (i < mid)
					needlePaint.setColor(colorPower);
				else
					needlePaint.setColor(colorCtrl);
				canvas.drawRect(needleBounds, needlePaint);
			}
		}
		canvas.restore();

	}



	public void draw(Canvas canvas)
	{
		if (faceBitmap == null)
			return;

		canvas.drawBitmap(faceBitmap, 0, 0, null);
	}



	// Setzt die Anzahl Segmente einer Angezeigten Skala
	public void setScaleType(ScaleType scale)
	{
		int nSegments;
		switch (scale)
		{
			case zwei_sieben:
				nSegments = 7 * 3;
				break;
			case drei_sieben:
				nSegments = 7 * 4;
				break;
			case vier_sieben:
				nSegments = 7 * 5;
				break;
			case zwei_acht:
				nSegments = 8 * 3;
				break;
			case drei_acht:
				nSegments = 8 * 4;
				break;
			case vier_acht:
				nSegments = 8 * 5;
				break;
			default:
				// An unmatched scale returns early and leaves segmentCount unchanged.
				return;
		}
		segmentCount = nSegments;
	}



	public void setAngleRange(float angleOffset)
	{
		float range = 220.0f;
		// The range is centred on the offset: offset 0 gives -110..110, and offset 90 gives
		// -20..200.
		startAngle = -range / 2 + angleOffset;
		endAngle = range / 2 + angleOffset;
		sweepAngle = endAngle - startAngle;
	}



	/**
	 * Typen von Skalen
	 */
	public static enum ScaleType
	{
		/**
		 * 21 Segmente
		 */
		zwei_sieben,

		/**
		 * 28 Segmente
		 */
		drei_sieben,

		/**
		 * 35 Segmente
		 */
		vier_sieben,

		/**
		 * 24 Segmente
		 */
		zwei_acht,

		/**
		 * 32 Segmente
		 */
		drei_acht,

		/**
		 * 40 Segmente
		 */
		vier_acht;
	}

}
