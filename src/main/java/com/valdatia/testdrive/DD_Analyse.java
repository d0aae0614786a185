/*
 * Shows the summary of the main measurement layer in a DD_Details_Canvas and links to the graph,
 * comparison, menu and previous screens. The TestDriveState singleton serves both as the
 * PanelController for mode, buttons and navigation and as the LayerManager for the recorded data.
 * onCreate builds the buttons and the scale caption once. onResume calls syncSettings, which maps
 * the unit preferences to button codes and pushes fresh numbers through updateDetails.
 */
package com.valdatia.testdrive;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.testdrive.archiv.DD_Archiv;
import com.valdatia.testdrive.control.LayerManager;
import com.valdatia.testdrive.control.PanelController;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;

/*
 * Analyse-View mit Buttons und Details-Feld
 */
public class DD_Analyse extends BaseActivity {

	private DD_Details_Canvas details;

	/**
	 * Both fields hold the same TestDriveState instance, seen through two types. onDestroy nulls
	 * them, so nothing may use them afterwards.
	 */
	PanelController settings;
	LayerManager measurements;

	/**
	 * aktualisiert details-Inhalt und fordert Redraw an
	 * */
	private void updateDetails() {

		
		// Times from the layer are in milliseconds and are divided by 1000 into seconds; for
		// example, a duration of 12500 becomes 12.5.
		float maxPower = (float) measurements.getLayer(TestDriveState.MAIN_LAYER).getSummary().getMaxPowerPoint().getPowerKw();
		float maxSpeed = measurements.getLayer(TestDriveState.MAIN_LAYER).getSummary().getMaxSpeedPoint().getSpeedKmh();
		// -1 marks the sprint time as not applicable. Only mode 5 fills it in, and setValues shows
		// a dash for any negative value.
		float quartFive = -1.0f;
		if (settings.getMode() == 5) {
			quartFive = measurements.getLayer(TestDriveState.MAIN_LAYER).getDuration() / 1000.0f;
		}
		float elapsedTime = measurements.getLayer(TestDriveState.MAIN_LAYER).getResultTime();
		float distance = (float) measurements.getLayer(TestDriveState.MAIN_LAYER).getSummary().getDistance();
		float 	avSpeed 	= (float) measurements.getLayer(TestDriveState.MAIN_LAYER).getSummary().getAverageSpeed();
		float avFuel = measurements.getLayer(TestDriveState.MAIN_LAYER).getAvgAcc();
		// The range argument is fixed at 0, and the last flag, true only in mode 4, selects the
		// alternate average label. requestRedraw is needed because setValues only stores strings.
		details.setValues(elapsedTime / 1000.0f,maxSpeed,maxPower,quartFive,distance,avSpeed,avFuel,0,settings.getMode() == 4);
		details.requestRedraw();
	}

	void navigateAway() {
		Intent intent;
		// Only the Messung and Archiv targets start an activity and finish this one. Any other
		// target leaves the screen as it is, but the event is still tracked.
		switch (settings.getNavigationTarget()) {
		case Messung:
			intent = new Intent(settings.getContext(), DD_MessungNEW.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			finish();
			break;
		case Archiv:
			intent = new Intent(settings.getContext(), DD_Archiv.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}

		Analytics.trackEvent();
	}

	/**
	 * Setzt die 3 Buttons entsprechend der Prefs
	 * und aktualisiert die Details
	 */
	public void syncSettings() {
		// Each preference picks one of two fixed codes for a panel button: the first when the unit
		// is metric, the second otherwise.
		if (AppBase.getPrefs().elevationUnits.isMetric()) {
			settings.setTopButton(110);
		} else {
			settings.setTopButton(111);
		}
		if (AppBase.getPrefs().speed.isMetric()) {
			settings.setMiddleButton(20);
		} else {
			settings.setMiddleButton(21);
		}
		if (AppBase.getPrefs().distance.isMetric()) {
			settings.setBottomButton(100);
		} else {
			settings.setBottomButton(101);
		}
		Prefs.ClickPrefs.resetClicked();
		// Because updateDetails runs here, each resume reformats the numbers with the current unit
		// preferences.
		updateDetails();
	}

	
	public void instantContextMenu(View v) {
		this.openContextMenu(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		settings = TestDriveState.getInstance();
		measurements = TestDriveState.getInstance();
		setContentView(LayoutIds.analyse);

		// create details-Feld
		details = (DD_Details_Canvas) findViewById(ViewIds.details_canvas);

		settings.attach(this);

		// The analyse button stands for the current screen, so it gets the highlight color and no
		// click listener.
		Button b = (Button) findViewById(ViewIds.analyse_button);
		b.setText(StringIds.analyse_button);
		ViewUtils.styleButton(b);
		b.setTextColor(getResources().getColor(ColorIds.highlight));


		Button butten = (Button) findViewById(ViewIds.graph_button);
		butten.setText(StringIds.graph_button);
		ViewUtils.styleButton(butten);
		// Each tab button starts its screen as single-top, finishes this activity and passes 0, 0
		// so that no transition animation plays.
		butten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(settings.getContext(), DD_GrafikProZeit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				Analytics.trackEvent();
			}
		});

		butten = (Button) findViewById(ViewIds.comparison_button);
		butten.setText(StringIds.comparison_button);
		ViewUtils.styleButton(butten);
		butten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(settings.getContext(), DD_Vergleich.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				Analytics.trackEvent();
			}
		});

		butten = (Button) findViewById(ViewIds.extra_button);
		butten.setVisibility(View.GONE);
		ViewUtils.styleButton(butten);

		((ImageButton) findViewById(ViewIds.extra_image_button)).setVisibility(View.GONE);
		ImageButton imageButten = (ImageButton) findViewById(ViewIds.menu_button);
		imageButten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomMenuActivity.start(DD_Analyse.this, TitleIds.analyse_menu);
				Analytics.trackEvent();
			}

		});
		imageButten = (ImageButton) findViewById(ViewIds.back_button);
		imageButten.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateAway();
			}
		});

		// The caption shows the main layer's border range. In mode 3 it uses
		// ScaleLabels.mileLabel(max) when that returns a label, and otherwise a formatted distance
		// range; in other modes it shows a speed range with the speed unit.
		int min = measurements.getLayer(TestDriveState.MAIN_LAYER).getBorderLeft();
		int max = measurements.getLayer(TestDriveState.MAIN_LAYER).getBorderRight();
		String scale = "";
		if (settings.getMode() == 3) {
			String distanceMarker =  ScaleLabels.mileLabel(max);
			if (distanceMarker !=null) {
				scale = distanceMarker;
			} else {
				scale = AppBase.getPrefs().distance.format(min) + " - "	+AppBase.getPrefs().distance.format((float)max) + " " + AppBase.getPrefs().distance.getUnit(0);
			}
		} else {
			scale = AppBase.getPrefs().speed.format(min) + " - "	+AppBase.getPrefs().speed.format(max) + " "	+ AppBase.getPrefs().speed.getUnit();
		}
		TextView scaleLabel = (TextView) findViewById(ViewIds.scale_text);
		TextView speedLabel = (TextView) findViewById(ViewIds.speed_text);
		scaleLabel.setText(scale);
		ViewUtils.styleWhiteText(scaleLabel, 0.053f, false);
		ViewUtils.styleWhiteText(speedLabel, 0.053f, false);

	}

	@Override
	protected void onDestroy() {
		settings = null;
		measurements = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// navigateAway runs on back, but the key is not consumed here, so it also reaches
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateAway();
		}
		// Returning true consumes both volume keys.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// syncSettings runs before super.onResume, so the details hold current values by the time
		// the resume completes.
		this.syncSettings();
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
