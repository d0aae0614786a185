/*
 * A WheelView whose three constructors only pass their arguments to the superclass; setAdapter is
 * the one added behaviour.
 */
package com.valdatia.cardataservice.auto_erkenn;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.valdatia.commons.wheel.WheelView;

public class GangWheel extends WheelView {

	public GangWheel(Context context) {
		super(context);
	}

	/**
	 * Konstruktor.
	 * 
	 * @param context
	 *            Anwendungskontext.
	 * @param attrs
	 *            Attribute des XML-Tags.
	 */
	public GangWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GangWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Wraps the given strings and activity in a GangWheelAdapter, together with this wheel, and
	 * installs it as the view adapter.
	 */
	public void setAdapter(Activity activity, String[] data) {
		setViewAdapter(new GangWheelAdapter(this, activity, data));
	}
}
