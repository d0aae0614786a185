/*
 * Text button that toggles a checked flag on each click and shows it by text colour: green when
 * checked, light grey when not.
 */
package com.valdatia.cardataservice.debug;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import app.command.IconIds;

public class DebugButton extends TextView {
	boolean checked = false;

	public DebugButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setBackground(context.getResources().getDrawable(IconIds.button_background));
		setPadding(10, 10, 10, 10);
		setGravity(Gravity.CENTER);
		
		// Applies the colour for the initial unchecked state, so the text matches the flag from
		// the start.
		setChecked(checked);
	}
	
	void updateColor() {
		setTextColor(checked ? Color.argb(255, 20, 150, 20) : 0xffcccccc);
	}
	
	@Override
	public boolean performClick() {
		// The flag flips before super.performClick, so click listeners already see the new state.
		setChecked(!checked);
		return super.performClick();
	}
	
	void setChecked(boolean b) {
		checked = b;
		updateColor();
	}
}
