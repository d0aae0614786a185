/*
 * A dialog-like information screen with no title bar, dimming what lies behind it and shown
 * fullscreen. Title and body come from intent extras: "info" and "infotitel" hold string resource
 * ids, while a "versionNR" string replaces the body and clears the title. The OK button closes it
 * through GDriveCloseListener, and Back first calls AppHelper.handleBack.
 */
package com.valdatia.commons.info;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.commons.DisplayUtils;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

public class GDriveInfo extends Activity
{
	private TextView titleView;
	private TextView contentView;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.gdrive_info);
		// Volume keys target music audio here, although onKeyDown consumes them.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		titleView = (TextView) findViewById(ViewIds.header_title);
		titleView.setText(StringIds.information);
		// Text sizes are fractions of the screen height from DisplayUtils: 5.3% for title and
		// body, 6.4% for the button.
		titleView.setTextSize(DisplayUtils.getPixelHeightWithPercent(this, 0.053f, true));

		okButton = (Button) findViewById(ViewIds.confirmCarDialog_buttonOK);
		okButton.setTextSize(DisplayUtils.getPixelHeightWithPercent(this, 0.064f, true));
		okButton.setOnClickListener(new GDriveCloseListener(this));

		contentView = (TextView) findViewById(ViewIds.InfoContent);
		contentView.setTextSize(DisplayUtils.getPixelHeightWithPercent(this, 0.053f, true));

		Intent myIntent = getIntent();
		if(myIntent.hasExtra("info"))
			contentView.setText(getText(getIntent().getExtras().getInt("info")));

		if(myIntent.hasExtra("infotitel"))
			titleView.setText(getText(getIntent().getExtras().getInt("infotitel")));

		// This extra is checked last, so versionNR wins over info and infotitel when they are
		// given together.
		if(myIntent.hasExtra("versionNR"))// TODO keine andere Moeglichkeit um Infos zu uebergeben?
		{
			contentView.setText(getIntent().getStringExtra("versionNR"));
			titleView.setText("");
		}
	}

	@Override
	public void onBackPressed()
	{
		AppHelper.handleBack();
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Returning true consumes both volume keys, so they are not passed on to super.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
