/*
 * A simple information screen with a title, a scaled body and an OK button that closes it through
 * InfoCloseListener. The body comes from the "info" extra, which may hold a text or a string
 * resource id.
 */
package com.valdatia.commons.info;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

public class InfoActivity extends Activity
{
	private TextView titleView;
	private TextView contentView;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.info_layout);

		titleView = (TextView) findViewById(ViewIds.header_title);
		titleView.setText(StringIds.information);
		AppHelper.scaler.scaleHeader(titleView);

		contentView = (TextView) findViewById(ViewIds.infoContent);
		AppHelper.scaler.scaleText((View) contentView, 0.05f);

		okButton = (Button) findViewById(ViewIds.okbutton);
		okButton.setTextColor(Color.WHITE);
		AppHelper.scaler.scaleButton(okButton);
		okButton.setOnClickListener(new InfoCloseListener(this));

		Intent myIntent = getIntent();
		if(myIntent.hasExtra("info"))
		{
			Object e = myIntent.getExtras().get("info");
			// A CharSequence is shown as is and an Integer is looked up as a resource; any other
			// type leaves the body as the layout sets it.
			if(e instanceof CharSequence)
			{
				CharSequence s = (CharSequence) e;
				contentView.setText(s);
			}
			else if(e instanceof Integer)
			{
				int i = ((Integer) e).intValue();
				contentView.setText(getText(i));
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		AppHelper.handleBack();
		// finish() replaces super.onBackPressed(), so Back closes the screen right after
		// AppHelper.handleBack.
		finish();
	}

}
