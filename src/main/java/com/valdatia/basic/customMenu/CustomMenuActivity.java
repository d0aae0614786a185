/*
 * Hosts a preference screen inflated from the XML resource passed in the prefXml extra, with an OK
 * button that closes it. The custom menu items start their activities through this one. On return,
 * request code 3 keeps the menu open, and any other code finishes it with the menu animation.
 * Submenus are further instances started with code 3, so finishing a submenu returns to its
 * still-open parent.
 */
package com.valdatia.basic.customMenu;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valdatia.basic.customMenu.AnimIds;
import app.ui2.Analytics;
import com.valdatia.basic.customMenu.LayoutIds;
import com.valdatia.basic.customMenu.ViewIds;
import app.ui2.ViewUtils;
import com.valdatia.commons.debug.DebugConsole;

/**
 * Hier könnnen Menüs aufgerufen werden oder nur Informationen angezeicht
 * werden. Neben dem Speichern von Information gibt es auch die Option dass ein
 * Intent gestartet werden kann.
 */
public class CustomMenuActivity extends PreferenceActivity {

	/**
	 * Entry point for callers; it uses startActivity rather than startActivityForResult, so the
	 * caller receives no result.
	 */
	public static void start(Activity a, int prefResourceID) {
		Intent in = new Intent(a, CustomMenuActivity.class);
		in.putExtra("prefXml", prefResourceID);
		a.startActivity(in);
	}

	Button okButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// nur Request-Code 3 lässt das Menü nach Rückkehr offen
		if (requestCode != 3) {
			finish();
			overridePendingTransition(AnimIds.menuEnter, AnimIds.menuExit);
		}
	}

	@Override
	public void onBackPressed() {
		Analytics.playClick();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle activityExtra = getIntent().getExtras();
		// Without a bundle holding the prefXml extra there is nothing to inflate, so the activity
		// closes before any layout is set.
		if (activityExtra == null) {
			DebugConsole.log("CustomMenu called without Bundle");
			finish();
			return;
		} else if (!activityExtra.containsKey("prefXml")) {
			DebugConsole.log("CustomMenu called without XML info");
			finish();
			return;
		}

		setContentView(LayoutIds.customMenu);

		// ok Button
		okButton = (Button) findViewById(ViewIds.okButton);
		ViewUtils.scaleText(okButton, 0.07f);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.playClick();
				finish();
				overridePendingTransition(AnimIds.menuEnter, AnimIds.menuExit);
			}
		});

		int x = getIntent().getExtras().getInt("prefXml");
		addPreferencesFromResource(x);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on each resume so that the navigation bar stays hidden after returning from a
		// child activity.
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
