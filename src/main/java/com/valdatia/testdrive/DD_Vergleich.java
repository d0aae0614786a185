/*
 * Fills a two-column comparison view with the time, distance and maximum value of two results read
 * from the shared test-drive state, and sends navigation buttons and the back key to other
 * screens. onCreate takes both the model and the controller from TestDriveState.obtain(), attaches
 * the controller, wires the buttons and builds the title from the left result's borders, then
 * calls applyState. applyState pushes unit ids to the controller and calls updateCanvas, which
 * formats values with the user's unit preferences and marks the canvas for redraw. onStart and
 * onResume both refresh the canvas again.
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

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.units.prefs.UnitSettings;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ViewUtils;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.testdrive.archiv.DD_Archiv;
import com.valdatia.testdrive.control.LayerManager;
import com.valdatia.testdrive.control.PanelController;

/**
 * Shows two measurement results side by side: the one stored under TestDriveState.lastError on the
 * left and the one under TestDriveState.bestRunSlot on the right.
 */
public class DD_Vergleich extends BaseActivity {

	PanelController controller;

	private LayerManager model;

	private DD_Vergleich_Canvas canvas;

	/**
	 * The left result is read without a null check, so a result must exist under
	 * TestDriveState.lastError. The right one is optional; when it is missing, the right column
	 * keeps its earlier strings, which start as "-".
	 */
	private void updateCanvas() {

		MeasurementResult mr = model.getResult(TestDriveState.lastError);
		String s;

		canvas.setDatum1(DynamicDrive.formatDateTime(mr.getDatum(), 0));
		// The rounded result time is divided by 1000 and shown with an "s" suffix, so it is
		// treated as milliseconds.
		canvas.setW_zeit(ViewUtils.decimalFormat
				.format((UnitSettings.roundToHundreds(mr.getResultTime()) / 1000f))
				+ " " + "s");

		// mileLabel supplies a ready-made label for some distances. When it returns null, the
		// distance is formatted in the user's distance unit with that unit's label instead.
		s = ScaleLabels.mileLabel((float) mr.getResult().getDistance());
		if (s != null) {
			{
				canvas.setW_strecke(s);
			}
		} else {
			canvas.setW_strecke(AppBase.getPrefs().distanceUnits
					.formatValue(((float) mr.getResult().getDistance()))
					+ " "
					+ AppBase.getPrefs().distanceUnits.getUnitLabel(0.0f));
		}

		// The maximum value is formatted and labelled through the elevation unit preference, not
		// the speed or distance one.
		canvas.setW_verz(AppBase.getPrefs().elevationUnits
				.formatValue(mr.getMaxAcc())
				+ " "
				+ AppBase.getPrefs().elevationUnits.getUnit());

		mr = model.getResult(TestDriveState.bestRunSlot);
		if (mr != null) {
			canvas.setDatum2(DynamicDrive.formatDateTime(mr.getDatum(), 0));
			canvas.setW_zeit_best(ViewUtils.decimalFormat
					.format((UnitSettings.roundToHundreds(mr.getResultTime()) / 1000f))
					+ " " + "s");
			s = ScaleLabels.mileLabel((float) mr.getResult().getDistance());
			if (s != null) {
				{
					canvas.setW_strecke_best(s);
				}
			} else {
				canvas.setW_strecke_best(AppBase.getPrefs().distanceUnits
						.formatValue(((float) mr.getResult().getDistance()))
						+ " "
						+ AppBase.getPrefs().distanceUnits.getUnitLabel(0.0f));
			}

			canvas.setW_verz_best(AppBase.getPrefs().elevationUnits
					.formatValue(mr.getMaxAcc())
					+ " "
					+ AppBase.getPrefs().elevationUnits.getUnit());
		}

		// The canvas setters only store strings; this call marks its bitmap dirty so the next draw
		// renders them.
		canvas.requestRedraw();
	}

	/**
	 * Only the Archiv and Messung targets start an activity and finish this one. For any other
	 * target the screen stays open, but a screen view is still tracked.
	 */
	void goToMode() {
		Intent i;
		switch (controller.getNavigationTarget()) {
		case Archiv:
			i = new Intent(controller.getContext(), DD_Archiv.class);
			// Reorder-to-front brings an existing archive activity forward instead of stacking a
			// new one.
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
			break;

		case Messung:
			i = new Intent(controller.getContext(), DD_MessungNEW.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			break;
		}
		Analytics.trackScreenView();
	}

	/**
	 * Called from onCreate and onResume. Each unit group sends one of two ids depending on whether
	 * its preference is metric, then click state is reset and the canvas is rebuilt.
	 */
	public void applyState() {
		if (AppBase.getPrefs().elevationUnits.isMetric()) {
			controller.setElevationUnitId(110);
		} else {
			controller.setElevationUnitId(111);
		}

		if (AppBase.getPrefs().speedUnits.isMetric()) {
			controller.setSpeedUnitId(20);
		} else {
			controller.setSpeedUnitId(21);
		}

		if (AppBase.getPrefs().distanceUnits.isMetric()) {
			controller.setDistanceUnitId(100);
		} else {
			controller.setDistanceUnitId(101);
		}
		Prefs.clickPrefs.resetClicked();
		updateCanvas();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(LayoutIds.vergleichLayout);

		// Draw canvas
		canvas = (DD_Vergleich_Canvas) findViewById(ViewIds.canvasView);

		this.model = TestDriveState.obtain();
		// The same obtain() call supplies both the model and the controller. The controller is
		// attached to this activity before the buttons that use controller.getContext() are wired.
		controller = TestDriveState.obtain();
		controller.attach(this);

		int titleId = ViewIds.titleText;
		ViewUtils.styleWhiteText(findViewById(titleId), 0.053f, false);

		// Buttons in der Leiste
		Button buttonLeft = (Button) findViewById(ViewIds.primaryButton);
		buttonLeft.setText(StringIds.labelAnalyse);
		ViewUtils.styleButton(buttonLeft);
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(controller.getContext(), DD_Analyse.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0); // unterdrückt animiertes übergehen
				Analytics.trackScreenView();
			}
		});

		Button buttonLeft2 = (Button) findViewById(ViewIds.secondaryButton);
		buttonLeft2.setText(StringIds.labelGrafik);
		ViewUtils.styleButton(buttonLeft2);
		buttonLeft2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(controller.getContext(), DD_GrafikProZeit.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0); // unterdrückt animiertes übergehen
				Analytics.trackScreenView();
			}
		});

		Button buttonLeft3 = (Button) findViewById(ViewIds.tertiaryButton);
		buttonLeft3.setText(StringIds.labelVergleich);
		ViewUtils.styleButton(buttonLeft3);
		// This button stands for the current screen, so it is only highlighted and gets no click
		// listener.
		buttonLeft3.setTextColor(getResources().getColor(ColorIds.textHighlight));

		Button buttonRight = (Button) findViewById(ViewIds.quaternaryButton);
		ViewUtils.styleButton(buttonRight);
		// The fourth bar button is hidden on this screen.
		buttonRight.setVisibility(View.GONE);

		// Menu
		((ImageButton) findViewById(ViewIds.menuButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CustomMenuActivity.start(DD_Vergleich.this, TitleIds.comparison);
				Analytics.trackScreenView();
			}
		});

		// 'Zurück' button
		((ImageButton) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToMode();
			}
		});

		// The title shows the left result's border range. In mode 3 it is a distance, using
		// mileLabel on the right border when that yields a label and formatted distance units
		// otherwise; in every other mode it is a speed range with the speed unit abbreviation.
		int b1, b2;
		b1 = model.getResult(TestDriveState.lastError).getBorderLeft();
		b2 = model.getResult(TestDriveState.lastError).getBorderRight();
		String s;
		if (controller.getMode() == 3) {
			s = ScaleLabels.mileLabel((float) b2);
			if (s == null) {
				s = AppBase.getPrefs().distanceUnits.formatValue(b1) + " - "
						+ AppBase.getPrefs().distanceUnits.formatValue((float) b2)
						+ AppBase.getPrefs().distanceUnits.getUnitLabel(0.0f);
			}
		} else {
			s = AppBase.getPrefs().speedUnits.formatValue(b1) + " - "
					+ AppBase.getPrefs().speedUnits.formatValue(b2)
					+ AppBase.getPrefs().speedUnits.getUnitAbbrev();
		}
		((TextView) this.findViewById(titleId)).setText(s);

		// Runs after the title is set, so the canvas gets its first values during creation.
		applyState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

		// Back is routed through goToMode, yet the key is still passed to the superclass below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goToMode();
		}
		// Volume keys are consumed by returning true, so they never reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		// State is reapplied before super.onResume, so the canvas uses the current unit
		// preferences each time the screen returns.
		applyState();
		super.onResume();
	}

	@Override
	protected void onStart() {
		// Mode 4 labels the third row as maximum deceleration and every other mode as maximum
		// acceleration. The label is set before updateCanvas requests the redraw.
		if (controller.getMode() == 4) {
			canvas.setMax_verz(getString(StringIds.labelMaxDeceleration));
		} else {
			canvas.setMax_verz(getString(StringIds.labelMaxAcceleration));
		}

		updateCanvas();

		super.onStart();
	}

}
