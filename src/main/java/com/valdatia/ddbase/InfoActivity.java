/*
 * Shows a titled text screen with a back button. The text comes from the intent's "info" extra: a
 * CharSequence is shown as given, and an Integer is looked up as a string resource. Any other
 * type, or a missing extra, leaves the text as the layout defines it. Back and the button both
 * play the click sound and close the screen.
 */
package com.valdatia.ddbase;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;

public class InfoActivity extends BaseActivity {

	private TextView title;
	private TextView info;
	private Button back;

	/**
	 * Replaces the default back handling with the same click sound and finish as the back button.
	 */
	@Override
	public void onBackPressed() {
		Analytics.playClick();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(LayoutIds.info);

		// header
		title = (TextView) findViewById(ViewIds.title);
		title.setText(StringIds.infoTitle);
		ViewUtils.styleCaption(title);

		info = (TextView) findViewById(ViewIds.infoText);
		ViewUtils.styleWhiteText(info, 0.05f, false);
		
		back = (Button) findViewById(ViewIds.backButton);
		back.setTextColor(Color.WHITE);
		ViewUtils.styleButton(back);
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Analytics.playClick();
				finish();
			}
			
		});
		//Get info if available
		Intent intent = getIntent();
		// Checking the extra's type first keeps getText from ever receiving a non-integer value.
		if (intent.hasExtra("info")){
			Object obj = intent.getExtras().get("info");
			if ( obj instanceof CharSequence ) {
				info.setText((CharSequence) obj);
			} else if ( obj instanceof Integer ) {
				info.setText(getText((Integer)obj));
			}
		}
		
	}
}
