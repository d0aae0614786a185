/*
 * Abstract Preference base for menu rows. It adds no state or drawing of its own, so inflation and
 * binding behave exactly as for a plain Preference.
 */
package com.valdatia.basic.customMenu;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the menu rows that act on a click. The row uses the standard preference layout, so a
 * title, a summary and an android:icon from the XML are shown as usual.
 */
public abstract class PrefBaseMenuItem extends Preference {

	public PrefBaseMenuItem(Context context, AttributeSet attrs) {
		// defStyle 0 applies no default style beyond the XML attributes.
		this(context, attrs, 0);
	}

	public PrefBaseMenuItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
	}

}
