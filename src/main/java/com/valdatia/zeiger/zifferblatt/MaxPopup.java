/*
 * A View that shows a value, its unit and a caption over a translucent black fill and a drawable
 * background. onSizeChanged creates the paints and positions from the view size. show() stores the
 * texts and checks a boolean preference keyed by the view's tag (default true). If the preference
 * allows it, show() centres the value and unit as a pair, makes the view visible and posts a hide
 * message for five seconds later.
 */
package com.valdatia.zeiger.zifferblatt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.zeiger.DrawableIds;
import app.ui2.ViewUtils;

/** Popup, welches einen Maximalwert mit Einheit und Beschriftung anzeigt */
public class MaxPopup extends View
{
	private Paint backgroundPaint = new Paint();
	private Paint valuePaint, unitPaint, captionPaint;

	private String valueText = "", unitText = "", captionText = "";
	private int size, width, textX, textY, captionX, captionY;
	private float gap;

	/** Preference-Key, nach welchem dieses View Visiblity bestimmt wird. Ohne Key wird das View nie angezeigt */
	private final String prefKey;
	
	private final Drawable background = getResources().getDrawable(DrawableIds.popupBackground);


	public MaxPopup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The key comes from the tag set in the layout attributes; with no tag, show() always
		// returns false.
		prefKey = (String) getTag();
	}



	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh)
	{
		super.onSizeChanged(width, height, oldw, oldh);
		
		size = height;
		this.width = width;

		// Paints
		backgroundPaint.setColor(Color.BLACK);
		backgroundPaint.setAlpha(0xDD);

		valuePaint = new Paint();
		valuePaint.setFakeBoldText(true);
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTypeface(ViewUtils.getTitleTypeface());
		// Text sizes scale with the view height: for a height of 200, the value is 38, the unit 20
		// and the caption 14.
		valuePaint.setTextSize(size * 0.19f);
		valuePaint.setTextAlign(Paint.Align.RIGHT);

		unitPaint = new Paint(valuePaint);
		unitPaint.setTextSize(size * 0.1f);
		unitPaint.setTextAlign(Paint.Align.LEFT);
		
		captionPaint = new Paint(valuePaint);
		captionPaint.setTextSize(size * 0.07f);
		captionPaint.setTextAlign(Paint.Align.CENTER);
		captionPaint.setFakeBoldText(false);

		// Sizes and Positions
		textX = width / 2;
		captionX = width / 2;
		textY = (int) (0.49f * size);
		captionY = (int) (0.64f * size);
		gap = width * 0.005f;
		// The background drawable fills the full width and the middle half of the height.
		background.setBounds(0, (int) (0.25f * size), width, (int) (0.75f * size));
	}



	Handler hideHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			setVisibility(View.INVISIBLE);
		}
	};



	/** Zeigt das View fuer 5 Sekunden mit den Parametern an. Return-Value zeigt ob die Anzeige auch sichtbar ist */
	public boolean show(String value, String unit, String caption)
	{
		valueText = value.replace(",", ".");
		unitText = unit;
		captionText = caption;

		// Any pending hide is cancelled first: repeated calls extend the five seconds, and a
		// refused call also stops a scheduled hide.
		hideHandler.removeMessages(0);
		if (prefKey != null && PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(prefKey, true))
		{
			if (valuePaint != null && unitPaint != null)
			{
				float vw = valuePaint.measureText(value);
				float uw = unitPaint.measureText(unit);
				// The value is right-aligned at textX - gap and the unit left-aligned at textX +
				// gap, so textX is shifted to centre both together. With width 400, value width
				// 100 and unit width 40, half is 70 and textX is 230, so the pair spans 130..270.
				float half = (vw + uw) / 2f;
				if (vw > half)
					textX = (int) (width / 2 + (vw - half));
				else
					textX = (int) (width / 2 - (uw - half));
			}

			setVisibility(View.VISIBLE);
			hideHandler.sendEmptyMessageDelayed(0, 5000);

			invalidate();
			return true;
		}
		else
			return false;
	}



	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawPaint(backgroundPaint);
		background.draw(canvas);

		canvas.drawText(valueText, textX - gap, textY, valuePaint);
		canvas.drawText(unitText, textX + gap, textY, unitPaint);
		canvas.drawText(captionText, captionX, captionY, captionPaint);
	}

}
