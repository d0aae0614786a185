/*
 * Renders a two-block table of measurement labels, units and numbers into a bitmap that becomes
 * the view's background. onSizeChanged derives every size from the view's width and height and
 * renders the bitmap once. setValues only formats and stores strings, so the caller must then call
 * requestRedraw, whose flag makes the next onDraw render the bitmap again. drawGrid draws the
 * separator lines, then calls drawLeftColumn for labels with their unit text and drawRightColumn
 * for the right-aligned numbers.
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

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;

/**
 * Stellt die Details zu den Messungen dar (Zeit, Geschwindigkeit, etc)
 */
public class DD_Details_Canvas extends View {

	private int bitmapWidth;
	private int bitmapHeight;

	private float columnWidth;
	private float columnGap;
	private float topPad;

	private float rowSpacing;
	private float labelSize;
	private float valueOffset;
	private float valueSize;
	private float rightValueSize;
	private float textGap;

	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint rightValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Every display string starts as a dash, so a draw before setValues shows dashes. The *_right
	 * strings hold numbers; the others hold the unit text drawn under each label, for example
	 * time_value is set to "s".
	 */
	private String time_value = "-";
	private String speed_unit = "-";
	private String consumption_value = "-";
	private String time_unit = "-";
	private String distance_value = "-";
	private String distance_unit = "-";
	private String range_unit = "-";

	private String time_label;
	private String speed_label;
	private String consumption_label;
	private String range_label;
	private String distance_label;
	private String fuel_label;
	private String fuel_unit = "-";
	private String average_label;

	private String time_value_right = "-";
	private String speed_value_right = "-";
	private String consumption_value_right = "-";
	private String range_value_right = "-";
	private String distance_value_right = "-";
	private String fuel_value_right = "-";
	private String fuel_unit_right = "-";

	private boolean renewRequested = false;

	public DD_Details_Canvas(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		linePaint.setStrokeWidth(1);
		linePaint.setColor(Color.WHITE);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		rightValuePaint.setColor(Color.WHITE);
		rightValuePaint.setTextAlign(Paint.Align.RIGHT);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextAlign(Paint.Align.LEFT);
		time_label =  context.getString(StringIds.details_time);
		speed_label =  context.getString(StringIds.details_max_speed);
		consumption_label =  context.getString(StringIds.details_max_power);
		range_label =  context.getString(StringIds.details_sprint_time);
		distance_label =  context.getString(StringIds.details_distance);
		fuel_label =  context.getString(StringIds.details_average_speed);
		
		average_label = context.getString(StringIds.details_average_consumption);
		context.getString(StringIds.details_average_range);
	}

	private void drawGrid(Canvas canvas) {
		// In each block, three separators at topPad + i * rowSpacing divide it into four rows. The
		// first block spans columnWidth to columnWidth + columnGap; the second spans 2 *
		// columnWidth + columnGap to 2 * (columnWidth + columnGap).
		for (int i = 1; i <= 3; i++) {
			canvas.drawLine(columnWidth, topPad + i * rowSpacing, columnWidth
					+ columnGap, topPad + i * rowSpacing, linePaint);
		}
		for (int i = 1; i <= 3; i++) {
			canvas.drawLine(columnWidth * 2 + columnGap, topPad + i
					* rowSpacing, columnWidth * 2 + columnGap * 2, topPad + i
					* rowSpacing, linePaint);
		}
		this.drawLeftColumn(canvas);
		this.drawRightColumn(canvas);
	}
	
	private void drawLeftColumn(Canvas canvas) {
		// Labels and units start 1.2 columnWidth into each block. Each row is reached by
		// translating the canvas by rowSpacing times its index inside save/restore, so labelY and
		// valueY are computed only once.
		float x = columnWidth * 1.2f;
		float labelY = topPad + labelSize + textGap * 2.6f;
		float valueY = topPad + labelSize + valueOffset + textGap * 3.9f;
		
		canvas.drawText(time_label, x, labelY, labelPaint);
		canvas.drawText(time_value, x, valueY, valuePaint);
		canvas.save();
		canvas.translate(0, rowSpacing);
		canvas.drawText(speed_label, x, labelY, labelPaint);
		canvas.drawText(speed_unit, x, valueY, valuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 2);
		canvas.drawText(consumption_label, x, labelY, labelPaint);
		canvas.drawText(consumption_value, x, valueY, valuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 3);
		canvas.drawText(range_label, x, labelY, labelPaint);
		canvas.drawText(range_unit, x, valueY, valuePaint);
		canvas.restore();		
		canvas.save();
		// This translate moves to the second block and stays in force for its three rows. The
		// nested saves restore back to it, and the final restore undoes it.
		canvas.translate(columnWidth + columnGap, 0);
		canvas.drawText(distance_label, x, labelY, labelPaint);
		canvas.drawText(distance_value, x, valueY, valuePaint);	
		canvas.save();
		canvas.translate(0, rowSpacing);
		canvas.drawText(fuel_label, x, labelY, labelPaint);
		canvas.drawText(distance_unit, x, valueY, valuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 2);
		canvas.drawText(average_label, x, labelY, labelPaint);
		canvas.drawText(fuel_unit, x, valueY, valuePaint);		
		canvas.restore();
		
		canvas.restore();

	}

	private void drawRightColumn(Canvas canvas) {
		// Numbers are right-aligned at x, the right edge of the first block. For the second block
		// the canvas is shifted by x and the text drawn at x again, so it ends at 2x, the second
		// block's right edge. With columnWidth 30 and columnGap 255, these edges are 285 and 570.
		float x = columnWidth + columnGap;
		float valueY = topPad + labelSize + valueOffset + textGap * 3.9f;
		canvas.drawText(time_value_right, x, valueY, rightValuePaint);
		canvas.save();
		canvas.translate(0, rowSpacing);
		canvas.drawText(speed_value_right, x, valueY, rightValuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 2);
		canvas.drawText(consumption_value_right, x, valueY, rightValuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 3);
		canvas.drawText(range_value_right, x, valueY, rightValuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(x, 0);
		canvas.drawText(distance_value_right, x, valueY, rightValuePaint);
		canvas.save();
		canvas.translate(0, rowSpacing);
		canvas.drawText(fuel_value_right, x, valueY, rightValuePaint);
		canvas.restore();
		canvas.save();
		canvas.translate(0, rowSpacing * 2);
		canvas.drawText(fuel_unit_right, x, valueY, rightValuePaint);
		canvas.restore();
		canvas.restore();
	}

	
	
	public void renderCache() {
		// Allocates a new full-size bitmap on every call. onSizeChanged must have run first,
		// because the size fields start at 0 and createBitmap rejects a zero size.
		Bitmap cache = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_8888);
		Canvas tmpCanvas = new Canvas();
		tmpCanvas.setBitmap(cache);
		drawGrid(tmpCanvas);
		this.setBackgroundDrawable(new BitmapDrawable(cache));
	}

	/**
	 * Erneuerung anfordern; wird beim nächsten Draw ausgeführt
	 */
	public void requestRedraw() {
		// The render is deferred to onDraw, so several calls before one frame produce a single
		// render.
		renewRequested = true;
		this.invalidate();
	}

	/**
	 * Setzt die Labels und Werte der View
	 * Die Daten werden für die Anzeige passend umgerechnet
	 */
	public void setValues(float time, float maxSpeed, float maxPower,float quarterFive, float distance, float avSpeed, float avConsumption,float avRange,boolean time_based) {

		// time
		time_value_right = ViewUtils.decimalFormat.format((time));
		time_value = "s";
		// maxSpeed
		speed_value_right = AppBase.getPrefs().speed.format(maxSpeed);
		speed_unit = AppBase.getPrefs().speed.getUnit();
		// maxPower
		// Negative means no power measured.
		consumption_value_right = maxPower < 0 ? "-" : AppBase.getPrefs().accelerationUnits.format(maxPower);
		consumption_value = AppBase.getPrefs().accelerationUnits.getUnit();
		// quarterFive
		
		if (quarterFive < 0) {
			range_value_right = "-";
		} else {
			range_value_right = ViewUtils.decimalFormat.format(quarterFive);
		}
		range_unit = "s";
		// distance
		String mileLabel = ScaleLabels.mileLabel(distance);
		// When ScaleLabels.mileLabel returns a label, only its first character is shown, with the
		// unit "mile"; otherwise the distance formatter and its unit are used.
		if (mileLabel!=null) {
			distance_value_right = "" + mileLabel.charAt(0);
			distance_value = "mile";
		} else {
			distance_value_right = AppBase.getPrefs().distance.format(distance);
			distance_value = AppBase.getPrefs().distance.getUnit(0);		
		}
		fuel_value_right  = AppBase.getPrefs().speed.format(avSpeed);
		distance_unit = AppBase.getPrefs().speed.getUnit();
		fuel_unit_right = AppBase.getPrefs().elevationUnits.format(avConsumption);
		fuel_unit = AppBase.getPrefs().elevationUnits.getUnit();
		AppBase.getPrefs().distance.format(avRange);
		AppBase.getPrefs().distance.getUnit(0);
		// time_based, which DD_Analyse sets in mode 4, switches the third right-block label
		// between the two average-consumption strings.
		average_label = this.getContext().getString(time_based?StringIds.details_average_consumption_alt:StringIds.details_average_consumption);

	}

	/**
	 * Zeichnet den Cache neu, wenn eine Erneuerung angefordert wurde
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Rendering here replaces the background during onDraw, after View.draw has already
		// painted the previous background.
		if (renewRequested) {
			renewRequested = false;
			renderCache();
		}
		
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bitmapWidth = w;
		bitmapHeight = h;

		// topPad briefly holds 15% of the height to give columnWidth, then is reset to 2%. For w
		// 600 and h 200: columnWidth 30, topPad 4, columnGap 255, rowSpacing 48 (four rows between
		// the pads), labelSize 11.04, valueSize 13.44, rightValueSize 20.16.
		topPad = h * 0.15f;
		columnWidth = topPad;
		topPad = h * 0.02f;
		columnGap = (w - 3 * columnWidth) * 0.5f;

		rowSpacing = (h - 2 * topPad) * 0.25f;
		labelSize = rowSpacing * 0.23f;
		valueSize = rowSpacing * 0.28f;
		valueOffset = rowSpacing * 0.35f;
		rightValueSize = rowSpacing * 0.42f;
		textGap = rowSpacing * 0.05f;

		labelPaint.setTextSize(labelSize);
		valuePaint.setTextSize(valueSize);
		rightValuePaint.setTextSize(rightValueSize);

		labelPaint.setTypeface(ViewUtils.labelTypeface());
		
		valuePaint.setTypeface(ViewUtils.getTitleTypeface());
		rightValuePaint.setTypeface(ViewUtils.getTitleTypeface());

		// Renders at once with whatever values are stored, so after a resize the current text is
		// shown without needing requestRedraw.
		renderCache();
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
