/*
 * Draws a rounded, capsule-shaped outline as a selection field. onMeasure fixes its height to a
 * tenth of the screen height. onLayout rebuilds the track geometry, path and paints from the
 * laid-out size and requests a redraw, and onDraw strokes the path once it exists. Touch handling
 * is left to View.
 */
package com.valdatia.commons.customMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.valdatia.commons.main.AppHelper;

public class MultiSelector extends View
{
	// Zeichnet einen abgerundeten Rahmen als Auswahlfeld.

	Paint strokePaint;
	Rect trackRect, thumbRect;
	Path trackPath;
	Paint redPaint;

	public MultiSelector(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs);
	}

	public MultiSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// A software layer is used so the EmbossMaskFilter set on the paints in onLayout is
		// applied when drawing.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = MeasureSpec.getSize(widthMeasureSpec);
		// Width follows the parent's spec, but height ignores it: a 1920 px tall screen gives 192
		// px.
		int h = (int) (AppHelper.screenHeight * 0.10f);
		setMeasuredDimension(w, h);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		Log.i("test", "onL " + changed + " " + left + " " + top + " " + right + " " + bottom);

		Rect viewRect = new Rect(0, 0, right - left, bottom - top);

		// Insets the track by 5% of the height on every side; for a 1000×100 view dpx is 5 and
		// trackRect is (5,5,995,95), 90 high.
		int dpx = (int) (viewRect.height() * 0.05);
		trackRect = new Rect(viewRect.left + dpx, viewRect.top + dpx, viewRect.right - dpx, viewRect.bottom - dpx);
		// In that example centerX is 500, so thumbRect spans x 500 to 750.
		thumbRect = new Rect(trackRect.centerX(), trackRect.top, (int) (trackRect.centerX() * 1.5f), trackRect.bottom);

		trackPath = new Path();
		RectF kleinCirlce = new RectF(trackRect.left, trackRect.top, trackRect.left + trackRect.height(), trackRect.bottom);

		trackPath.moveTo(trackRect.left + trackRect.height(), trackRect.bottom);// P1
		// Left half circle starting at 90° and sweeping 180° round the left edge, ending at its
		// top, (50,5) in the example.
		trackPath.addArc(kleinCirlce, 90, 180);
		// Top edge runs to where the right half circle starts, x 950 in the example.
		trackPath.lineTo(trackRect.right - trackRect.height() / 2, trackRect.top);// P2

		RectF grossCirlce = new RectF(trackRect.right - trackRect.height(), trackRect.top, trackRect.right, trackRect.bottom);
		// Right half circle from its top at 270° round the right edge to the bottom; the next line
		// draws the bottom edge back to the left circle.
		trackPath.addArc(grossCirlce, 270, 180);
		trackPath.lineTo(trackRect.left + trackRect.height() / 2, trackRect.bottom);// P1

		// Initialize the Paints with values that aren't going to be changed.
		strokePaint = new Paint();
		strokePaint.setColor(-11513776);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setAntiAlias(true);

		EmbossMaskFilter ef = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.9f, 15, 1);
		strokePaint.setMaskFilter(ef);

		redPaint = new Paint();
		redPaint.setColor(Color.RED);
		redPaint.setStyle(Paint.Style.FILL);
		ef = new EmbossMaskFilter(new float[] { 1, -1, 1 }, 0.9f, 15, 1);
		redPaint.setMaskFilter(ef);

		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		String s = "draw " + trackPath;

		// trackPath stays null until the first layout, so nothing is drawn before then.
		if(trackPath != null)
		{
			canvas.drawPath(trackPath, strokePaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}

}
