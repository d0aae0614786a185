/*
 * Draws a comparison table into an offscreen bitmap that becomes the view's background, instead of
 * drawing in onDraw itself; the table holds two headers, two dates and three labelled value rows.
 * onSizeChanged derives every layout measure and text size from the view's width and height and
 * renders once. The setters only store strings and ignore null, so the activity must call
 * requestRedraw afterwards. requestRedraw raises a dirty flag, and the next onDraw rebuilds the
 * bitmap once before handing over to View.
 */
package com.valdatia.testdrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import app.ui2.ViewUtils;

public class DD_Vergleich_Canvas extends View {

	private int width;
	private int height;

	// Linien
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Höhe der einzelnen Zeilen
	private float rowHeight;
	/**
	 * Width of each of the three gaps around the two value columns. Row labels start a fifth of a
	 * gap inside the left value column.
	 */
	private float columnWidth;

	// Schriftzüge
	private Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Every text field starts as "-", and null setters leave it unchanged, so a value that was
	 * never set shows as a dash.
	 */
	private String headerLeft = "-";
	private String headerRight = "-";
	private String datum1 = "-";
	private String datum2 = "-";
	private String zeit = "-";
	private String strecke = "-";
	private String max_verz = "-";
	private String w_zeit = "-";
	private String w_zeit_best = "-";
	private String w_strecke = "-";
	private String w_strecke_best = "-";
	private String w_verz = "-";
	private String w_verz_best = "-";

	// Schriftgrößen
	private float labelTextSize;
	private float dateTextSize;
	private float valueTextSize;
	private float textPadding;
	private float topMargin;
	private float valueWidth;
	/**
	 * Set by requestRedraw and cleared by onDraw, so one request causes one bitmap render.
	 */
	private boolean bitmapDirty = false;

	/**
	 * This two-argument constructor is the one used when the view is inflated from a layout. The
	 * third row label defaults to the deceleration text until setMax_verz replaces it.
	 */
	public DD_Vergleich_Canvas(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Paints
		linePaint.setStrokeWidth(1);
		linePaint.setColor(Color.WHITE);

		headerPaint.setColor(Color.WHITE);
		headerPaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		dateTextPaint.setColor(Color.WHITE);
		dateTextPaint.setTextAlign(Paint.Align.CENTER);

		headerLeft = context.getString(StringIds.labelHeaderLeft);
		headerRight = context.getString(StringIds.labelHeaderRight);
		datum1 = "-";
		datum2 = "-";
		zeit = context.getString(StringIds.labelTime);
		strecke = context.getString(StringIds.labelDistance);
		max_verz = context.getString(StringIds.labelMaxDeceleration);
	}

	private void drawDates(Canvas c) {
		// x is the centre of the left value column; translating by columnWidth + valueWidth moves
		// the same x to the centre of the right column. With columnWidth 60 and valueWidth 310,
		// that gives 215 and 585.
		float x = columnWidth + valueWidth / 2;
		float y = topMargin + labelTextSize + dateTextSize + textPadding * 0.8f;
		c.drawText(datum1, x, y, dateTextPaint);

		c.save();
		c.translate(columnWidth + valueWidth, 0);
		c.drawText(datum2, x, y, dateTextPaint);
		c.restore();
	}

	private void drawRows(Canvas c) {
		c.save();
		c.translate(0, rowHeight);
		c.drawText(zeit, columnWidth * 1.2f, topMargin + labelTextSize + textPadding * 1, labelPaint);
		c.restore();

		c.save();
		c.translate(0, rowHeight * 2);
		c.drawText(strecke, columnWidth * 1.2f, topMargin + labelTextSize + textPadding * 1, labelPaint);
		c.restore();

		c.save();
		c.translate(0, rowHeight * 3);
		c.drawText(max_verz, columnWidth * 1.2f, topMargin + labelTextSize + textPadding * 1, labelPaint);
		c.restore();

		// Left-column values are right-aligned against the column's right edge, while drawBestRows
		// centres its values. The shared paint is therefore switched here and set back to CENTER
		// afterwards.
		valuePaint.setTextAlign(Paint.Align.RIGHT);

		c.save();
		c.translate(0, rowHeight);
		// Row k is drawn by translating k row heights down, with a baseline of topMargin +
		// labelTextSize + textPadding. In the 800 by 400 example that baseline is 75.2, so the
		// first value sits at 171.2.
		c.drawText(w_zeit, columnWidth + valueWidth, topMargin + labelTextSize + textPadding * 1, valuePaint);
		c.restore();

		c.save();
		c.translate(0, rowHeight * 2);
		c.drawText(w_strecke, columnWidth + valueWidth, topMargin + labelTextSize + textPadding * 1, valuePaint);
		c.restore();

		c.save();
		c.translate(0, rowHeight * 3);
		c.drawText(w_verz, columnWidth + valueWidth, topMargin + labelTextSize + textPadding * 1, valuePaint);
		c.restore();

		valuePaint.setTextAlign(Paint.Align.CENTER);

	}

	private void drawBestRows(Canvas c) {
		c.save();
		// The outer translation shifts everything into the right column, and the inner
		// save/restore pairs add the row offsets, so the final restore must match this first save.
		c.translate(columnWidth + valueWidth, 0);

		// Zeit
		c.save();
		c.translate(0, rowHeight);
		c.drawText(w_zeit_best, columnWidth + valueWidth / 2, topMargin + labelTextSize + textPadding, valuePaint);
		c.restore();

		// Strecke
		c.save();
		c.translate(0, rowHeight * 2);
		c.drawText(w_strecke_best, columnWidth + valueWidth / 2, topMargin + labelTextSize + textPadding, valuePaint);
		c.restore();

		c.save();
		c.translate(0, rowHeight * 3);
		c.drawText(w_verz_best, columnWidth + valueWidth / 2, topMargin + labelTextSize + textPadding, valuePaint);
		c.restore();

		c.restore();
	}

	/**
	 * Draws three horizontal rules per column at topMargin + i × rowHeight for i from 1 to 3,
	 * which is 104, 200 and 296 in the 800 by 400 example. The right column's rules run from
	 * columnWidth × 2 + valueWidth to one gap before the right edge, 430 to 740.
	 */
	private void drawContent(Canvas c) {
		// Horizontale Linien, linke Spalte
		for (int i = 1; i <= 3; i++)
			c.drawLine(columnWidth, topMargin + i * rowHeight, columnWidth + valueWidth, topMargin + i * rowHeight,
					linePaint);

		// Horizontale Linien, rechte Spalte
		for (int i = 1; i <= 3; i++)
			c.drawLine(columnWidth * 2 + valueWidth, topMargin + i * rowHeight, columnWidth * 2 + valueWidth * 2,
					topMargin + i * rowHeight, linePaint);

		drawDates(c);
		drawHeaders(c);
		drawRows(c);
		drawBestRows(c);
	}

	private void drawHeaders(Canvas c) {
		float x = columnWidth + valueWidth / 2;
		// The header baseline is two top margins plus the label size, 44.8 in the example, which
		// places the headers above the dates drawn at 91.52.
		float y = topMargin * 2 + labelTextSize;
		c.drawText(headerLeft, x, y, headerPaint);

		c.save();
		c.translate(columnWidth + valueWidth, 0);
		c.drawText(headerRight, x, y, headerPaint);
		c.restore();
	}

	/**
	 * Each call allocates a fresh full-size ARGB_8888 bitmap, draws the whole table into it and
	 * replaces the background. Nothing is drawn in onDraw, so every visible change goes through
	 * this method.
	 */
	public void renderToBackground() {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas();
		c.setBitmap(b);
		drawContent(c);
		this.setBackgroundDrawable(new BitmapDrawable(b));
	}

	public void requestRedraw() {
		bitmapDirty = true;
		invalidate();
	}

	public String getDatum1() {
		return datum1;
	}

	public String getDatum2() {
		return datum2;
	}

	public String getMax_verz() {
		return max_verz;
	}

	public String getStrecke() {
		return strecke;
	}

	public String getW_strecke() {
		return w_strecke;
	}

	public String getW_strecke_best() {
		return w_strecke_best;
	}

	public String getW_verz() {
		return w_verz;
	}

	public String getW_verz_best() {
		return w_verz_best;
	}

	public String getW_zeit() {
		return w_zeit;
	}

	public String getW_zeit_best() {
		return w_zeit_best;
	}

	public String getZeit() {
		return zeit;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmapDirty) {
			bitmapDirty = false;
			renderToBackground();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;

		columnWidth = h * 0.15f;

		topMargin = h * 0.02f;

		valueWidth = (w - columnWidth * 3) * 0.5f;

		rowHeight = (h - topMargin * 2) * 0.25f;

		// Schriftgrößen
		dateTextSize = rowHeight * 0.25f;
		labelTextSize = rowHeight * 0.3f;
		valueTextSize = rowHeight * 0.42f;
		textPadding = rowHeight * 0.4f;

		headerPaint.setTypeface(ViewUtils.getTitleTypeface());
		headerPaint.setTextSize(labelTextSize);

		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTypeface(ViewUtils.getDefaultTypeface());

		dateTextPaint.setTextSize(dateTextSize);
		dateTextPaint.setTypeface(ViewUtils.getDefaultTypeface());

		valuePaint.setTypeface(ViewUtils.getTitleTypeface());
		valuePaint.setTextSize(valueTextSize);

		// Rendered directly here, without the dirty flag, because the bitmap is sized to width and
		// height and must be rebuilt for the new size.
		renderToBackground();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Setters store the string but neither redraw nor invalidate, so call requestRedraw
	 * afterwards, as DD_Vergleich.updateCanvas does.
	 */
	public void setDatum1(String datum1) {
		if (datum1 != null)
			this.datum1 = datum1;
	}

	public void setDatum2(String datum2) {
		if (datum2 != null)
			this.datum2 = datum2;
	}

	public void setMax_verz(String max_verz) {
		if (max_verz != null)
			this.max_verz = max_verz;
	}

	public void setStrecke(String strecke) {
		if (strecke != null)
			this.strecke = strecke;
	}

	public void setW_strecke(String w_strecke) {
		if (w_strecke != null)
			this.w_strecke = w_strecke;
	}

	public void setW_strecke_best(String w_strecke_best) {
		if (w_strecke_best != null)
			this.w_strecke_best = w_strecke_best;
	}

	public void setW_verz(String w_verz) {
		if (w_verz != null)
			this.w_verz = w_verz;
	}

	public void setW_verz_best(String w_verz_best) {
		if (w_verz_best != null)
			this.w_verz_best = w_verz_best;
	}

	public void setW_zeit(String w_zeit) {
		if (w_zeit != null)
			this.w_zeit = w_zeit;
	}

	public void setW_zeit_best(String w_zeit_best) {
		if (w_zeit_best != null)
			this.w_zeit_best = w_zeit_best;
	}

	public void setZeit(String zeit) {
		if (zeit != null)
			this.zeit = zeit;
	}
}
