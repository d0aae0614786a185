/*
 * Applies one shared typeface and three text sizes derived from a single title height to three
 * TextViews, then only forwards new text to each of them.
 */
package com.valdatia.trackdrive.display;

import android.util.TypedValue;
import android.widget.TextView;

import app.ui2.ViewUtils;

/**
 * Zeigt Texte in drei TextViews an
 */
public class TextPanel {
	
	private final TextView topText, bottomText, middleText;

	public TextPanel(final TextView topText, final TextView middleText, final TextView bottomText, int titleHeight) {
		this.topText = topText;
		// Sizes are in pixels, scaled from titleHeight: top 0.66, middle 1.0, bottom 1.5. A height
		// of 60 gives 39.6, 60 and 90 px.
		topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight * 0.66f);
		topText.setTypeface(ViewUtils.getTypeface());

		this.middleText = middleText;
		middleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight);
		middleText.setTypeface(ViewUtils.getTypeface());

		this.bottomText = bottomText;
		bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight * 1.5f);
		bottomText.setTypeface(ViewUtils.getTypeface());
	}

	public void setTopText(String newText) {
		topText.setText(newText);
	}

	public void setMiddleText(String newText) {
		middleText.setText(newText);
	}

	public void setBottomText(String newText) {
		bottomText.setText(newText);
	}
}
