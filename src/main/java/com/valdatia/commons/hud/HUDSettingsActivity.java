/*
 * Shows a checkbox bound to the Prefs.hud.hudKey flag, which isHudEnabled also reads. onResume
 * loads the flag into the checkbox and onPause writes it back, so the change is saved however the
 * screen is left. A listener keeps the status text in step with the checkbox.
 */
package com.valdatia.commons.hud;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.car.Ids;
import app.car.LayoutIds;
import app.car.StringRes;
import obd.connection.ObdActivity;
import app.prefs.Prefs;
import app.ui2.ViewUtils;

public class HUDSettingsActivity extends ObdActivity {

	CheckBox hudCheckBox;
	TextView statusText;

	public HUDSettingsActivity() {
		super(StringRes.hudSettingsTitle);
	}

	public static boolean isHudEnabled() {
		return Prefs.hud.hudKey.get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setupLayout(LayoutIds.hudSettingsLayout);
		setLocked(true);

		statusText = (TextView) findViewById(Ids.hudStatus);
		ViewUtils.scaleViewText(statusText, 0.05f);

		hudCheckBox = (CheckBox) findViewById(Ids.hudCheckBox);
		// The listener fires only when the checked state changes, so if the stored value equals
		// the current state on resume the status text keeps its layout text.
		hudCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				statusText.setText(isChecked ? StringRes.hudEnabledText : StringRes.hudDisabledText);
			}
		});
		setBottomVisibility(View.GONE);
		setBackVisibility(View.GONE);

		createButton(StringRes.backLabel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ViewUtils.scaleViewText(findViewById(Ids.hudInfo), 0.05f);
		ViewUtils.scaleViewText(findViewById(Ids.hudNote), 0.05f);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause also covers leaving by the back button created above.
		Prefs.hud.hudKey.set(hudCheckBox.isChecked());
	}

	@Override
	protected void onResume() {
		super.onResume();
		hudCheckBox.setChecked(Prefs.hud.hudKey.get());
	}
}
