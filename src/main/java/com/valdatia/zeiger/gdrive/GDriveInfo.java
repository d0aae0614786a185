/*
 * Shows a full-screen info screen with no title bar and a dimmed background, holding a title, a
 * text and an OK button. The intent extras "info" and "infotitel" hold string resource ids for the
 * text and the title, while "versionNR" holds a literal string. The OK button and the back key
 * each log a click and close the screen. Volume keys are consumed.
 */
package com.valdatia.zeiger.gdrive;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;
import com.valdatia.drivedeck.home.R.id;
import com.valdatia.drivedeck.home.R.layout;
import com.valdatia.drivedeck.home.R.string;

/**
 * Info dialog for GDrive, showing a title and text that may be passed as extras.
 */
public class GDriveInfo extends BaseActivity {

	private TextView infoText;

	private TextView titleText;

	private Button okButton;

	@Override
	public void onBackPressed() {
		Analytics.logClick();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dims whatever lies behind this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(layout.g_drive_info);

		titleText = (TextView) findViewById(id.title);
		titleText.setText(string.titleText_gdrive);
		ViewUtils.setTextScale(titleText, 0.053f);

		okButton = (Button) findViewById(id.ok);
		ViewUtils.styleButton(okButton);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.logClick();
				finish();
			}
		});

		infoText = (TextView) findViewById(id.text);
		ViewUtils.styleRegularText(infoText, 0.053f);

		// text
		if (getIntent().hasExtra("info")) {
			// mapping id -> String
			infoText.setText(getText(getIntent().getExtras().getInt("info")));
		}
		// title
		if (getIntent().hasExtra("infotitel")) {
			// mapping id -> String
			titleText.setText(getText(getIntent().getExtras().getInt("infotitel")));
		}
		// This extra is checked last, so a versionNR string replaces any text taken from "info"
		// and clears the title, even one set from "infotitel".
		if (getIntent().hasExtra("versionNR")) {
			infoText.setText(getIntent().getStringExtra("versionNR"));
			titleText.setText("");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes both volume keys, so they never reach the base class handler.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
