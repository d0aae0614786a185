/*
 * Shows the widget layout as an ordinary activity screen; the activity does nothing beyond
 * inflating that layout.
 */
package com.valdatia.drivedeck.widget;

import android.app.Activity;
import android.os.Bundle;

import com.valdatia.drivedeck.home.R;

public class DriveDeckWidgetActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_layout);
	}
}
