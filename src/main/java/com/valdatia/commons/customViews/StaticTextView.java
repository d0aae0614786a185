/*
 * A TextView with white text whose size, in pixels, comes from AppHelper.scaler at 6%; every
 * constructor calls applyStyle after super.
 */
package com.valdatia.commons.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.valdatia.commons.main.AppHelper;

/**
 * Textview mit an Bilschirm angepasster Schriftgroesse und weisser Schrift.
 */
public class StaticTextView extends TextView
{
	public StaticTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle();
	}

	public StaticTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle();

	}

	public StaticTextView(Context context)
	{
		super(context);
		applyStyle();

	}

	private void applyStyle()
	{
		// In the layout editor the styling is skipped, so AppHelper.scaler is used only at run
		// time.
		if(!isInEditMode())
		{
			float fontSize = AppHelper.scaler.scaledSize(0.06f);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			setTextColor(Color.WHITE);
		}
	}

}
