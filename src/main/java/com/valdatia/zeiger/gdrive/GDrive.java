/*
 * Hosts the two acceleration dials: the left dial is bound to a LateralAccelGauge and the top one
 * to a LongitudinalAccelGauge. The left dial's embedded button resets both gauges, and its switch
 * toggles the voice preference. Between onStart and onStop both gauges and the activity itself are
 * registered with SensorRegistry, and the activity's own sensor callback feeds the ShakeDetector
 * only while beeping is enabled. The voice and beep preferences are mirrored in muted and
 * beepEnabled through onChanged. When the activity is finishing, onPause releases the listeners,
 * dials and gauges, so later callbacks check for null first.
 */
package com.valdatia.zeiger.gdrive;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.gservice.SensorListener;
import com.valdatia.gservice.SensorRegistry;
import com.valdatia.drivedeck.home.R.id;
import com.valdatia.drivedeck.home.R.layout;
import com.valdatia.drivedeck.home.R.string;
import com.valdatia.drivedeck.home.R.xml;

import app.car.logging.Logger;
import app.lifecycle.AppBase;
import app.prefs.PrefEntry;
import app.prefs.Prefs;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.zeiger.zifferblatt.ZifferblattRechts;

/**
 * Activity showing the GDrive acceleration dials.
 */
public class GDrive extends BaseActivity implements SensorListener, PrefEntry.PrefListener {

	GDZifferblattLinks linksDial;
	ZifferblattRechts rightDial;

	LongitudinalAccelGauge longitudinalGauge;
	LateralAccelGauge lateralGauge;

	Handler mHandler;

	ShakeDetector shakeDetector = new ShakeDetector();
	boolean beepEnabled = true; // true while sound is on and the beep pref is set
	boolean muted = false; // true while sound is switched off

	void toggleLateralUnit() {
		// The lateral gauge takes its title, scale labels and number formatting from pressurePref,
		// so this switches the left dial's unit.
		AppBase.getPrefs().pressurePref.toggleUnit();
	}

	void toggleLongitudinalUnit() {
		// The longitudinal gauge reads its title, labels and formatting from elevationUnits.
		AppBase.getPrefs().elevationUnits.toggleUnit();
	}

	void resetAccelGauges() {
		longitudinalGauge.resetNow();
		lateralGauge.resetNow();
	}

	/**
	 * muted is re-read only when the voice preference changes. beepEnabled is recomputed on
	 * any change and is forced false while muted.
	 */
	@Override
	public void onChanged(PrefEntry pref) {
		if (pref.equals(Prefs.GeneralPrefs.voiceCheckbox)) {
			muted = !Prefs.GeneralPrefs.voiceCheckbox.getValue();
		}
		beepEnabled = muted ? false : Prefs.GeneralPrefs.beepCheckbox.getValue();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(layout.g_drive);

		// Show a notice on large screens.
		if (!ScreenMetrics.isSmallScreen()) {
			View largeScreen = findViewById(id.txt_large);
			largeScreen.setVisibility(View.VISIBLE);

			TextView largeScreenText = (TextView) largeScreen.findViewById(id.title);
			largeScreenText.setText(string.large_screen2);
			ViewUtils.styleCaption(largeScreenText);
		}

		linksDial = (GDZifferblattLinks) findViewById(id.gauge_left);
		rightDial = (ZifferblattRechts) findViewById(id.gauge_top);
		// Each gauge constructor binds itself to its dial and looks up the popup two levels above
		// the dial, so setContentView must run first.
		longitudinalGauge = new LongitudinalAccelGauge(rightDial);
		lateralGauge = new LateralAccelGauge(linksDial);

		linksDial.setOnZifferblattClickedListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// linksDial is set to null when onPause runs on a finishing activity, so clicks
				// that arrive late are ignored.
				if (linksDial == null) return;
				toggleLateralUnit();

				((GDZifferblattLinks) v).setDatenTyp(lateralGauge);
			}
		});
		linksDial.setOnMaxResetListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (linksDial == null) return;
				resetAccelGauges();
			}
		});
		linksDial.setOnMuteListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (linksDial == null) return;
				// This listener does not change muted; onChanged updates it from the voice
				// preference. The first switch position means sound on and the second means muted.
				if (muted) {
					Prefs.GeneralPrefs.voiceCheckbox.setValue(true);
					linksDial.switchButton.selectFirst();
				} else {
					Prefs.GeneralPrefs.voiceCheckbox.setValue(false);
					linksDial.switchButton.selectSecond();
				}
			}
		});

		rightDial.setOnZifferblattClickedListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rightDial == null) return;
				toggleLongitudinalUnit();
				rightDial.setDatenTyp(longitudinalGauge);
			}
		});
		rightDial.setOnSettingsListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// onPrepareOptionsMenu does not use its menu argument; it only opens the custom
				// menu activity.
				onPrepareOptionsMenu(null);
			}
		});

		// The initial state follows the same rule as onChanged: beepEnabled is false whenever
		// muted.
		muted = !Prefs.GeneralPrefs.voiceCheckbox.getValue();
		beepEnabled = muted ? false : Prefs.GeneralPrefs.beepCheckbox.getValue();
		Prefs.GeneralPrefs.voiceCheckbox.addListener(this);
		Prefs.GeneralPrefs.beepCheckbox.addListener(this);

		// Without the required flags, close the screen after one minute.
		if (!Prefs.GeneralPrefs.rdy.getValue() ||
				(Prefs.GeneralPrefs.elm.getValue() && !getIntent().getBooleanExtra("prem", false))) {
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					finish();
					Prefs.GeneralPrefs.elmPopup.setValue(true);
				}
			};
			// The single message fires after 60000 ms, and onPause removes it if the activity
			// finishes first.
			mHandler.sendEmptyMessageDelayed(0, 60000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Teardown runs only when the activity is finishing, not on every pause.
		if (isFinishing()) {
			if (mHandler != null) {
				mHandler.removeMessages(0);
			}

			Prefs.GeneralPrefs.voiceCheckbox.removeListener(this);
			Prefs.GeneralPrefs.beepCheckbox.removeListener(this);

			// Nulling the dials makes the click listeners return early.
			linksDial = null;
			rightDial = null;

			lateralGauge.stopListening();
			longitudinalGauge.stopListening();

			SensorRegistry.unregister(longitudinalGauge);
			SensorRegistry.unregister(lateralGauge);
			// onStop and onDestroy check these fields for null because they can run after this
			// point.
			longitudinalGauge = null;
			lateralGauge = null;
			Logger.flush();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Prefs.GeneralPrefs.voiceCheckbox.removeListener(this);
		Prefs.GeneralPrefs.beepCheckbox.removeListener(this);
		if (lateralGauge != null) lateralGauge.stopListening();
		if (longitudinalGauge != null) longitudinalGauge.stopListening();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Analytics.logClick();
		CustomMenuActivity.start(this, xml.g_drive_menue_zifferblattlinks);
		// Returning false keeps the platform options menu from being shown.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration happens on every start and is undone in onStop.
		SensorRegistry.register(longitudinalGauge);
		SensorRegistry.register(lateralGauge);
		SensorRegistry.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (longitudinalGauge != null) SensorRegistry.unregister(longitudinalGauge);
		if (lateralGauge != null) SensorRegistry.unregister(lateralGauge);
		SensorRegistry.unregister(this);
	}

	@Override
	public void onSensorValue(double earthG, double horizontalG) {
		// Only the second sensor value reaches the shake detector, and beepEnabled is already
		// false whenever muted.
		if (beepEnabled && !muted) shakeDetector.onAccelerationSample((float) horizontalG);
	}
}
