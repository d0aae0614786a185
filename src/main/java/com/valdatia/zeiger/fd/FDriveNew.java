/*
 * Runs the fuel-consumption gauge screen. onCreate builds a FuelEngine on the shared data source,
 * loads its preferences, registers it with the data connection unless the license is locked, and
 * prepares a reset confirmation dialog. Each onResume shows a black loading layout and runs
 * LoadTask; when the renderer reports it has stopped loading, StartupRunnable is posted to the UI
 * thread. The display unit is picked by two preference integers, one for the fuel group and one
 * for the CO2 group. Each value maps to an engine mode, AppState.displayMode, a left arc size and
 * a statistics background unit. onClick switches between the two groups, and restorePreferences
 * reapplies them. Most cross-screen state lives in static AppState fields.
 */
package com.valdatia.zeiger.fd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valdatia.commons.DialogBuilder;
import com.valdatia.commons.MessageHelper;
import com.valdatia.commons.PopupDialog;
import com.valdatia.commons.ToastPopup;
import com.valdatia.commons.a.TitleSource;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.DataConnection;
import com.valdatia.commons.main.LicenseStatus;
import com.valdatia.commons.main.TitleListener;
import com.valdatia.commons.menu.MenuActivity;
import com.valdatia.zeiger.GLSView;
import com.valdatia.zeiger.LayoutIds;
import com.valdatia.zeiger.OnStoppedLoadingListener;
import com.valdatia.zeiger.R_id;
import com.valdatia.zeiger.R_string;
import com.valdatia.zeiger.R_xml;
import com.valdatia.zeiger.AppState;
import com.valdatia.zeiger.SkinManager;

/** main class of the fuel consumption calculator application */
public class FDriveNew extends Activity implements OnClickListener,
		OnTouchListener, TitleListener, OnStoppedLoadingListener  {

	final private int initialMode = 0;

	/** Alle Berechnungen in einer Engine. */
	FuelEngine engine;
	/** Verweis auf globalen Datenbestand */
	private DataConnection connection;
	/** Darstellung auf dem Bildschirm -> der Zeiger */
	GLSView gaugeView;

	// Skalengroessen der einzelnen Anzeigemodi
	int l100Size;
	/**
	 * For each unit, its size is passed as both the radius and the end position of the left arc:
	 * l100Size for mode 9, lhSize for 8, mpgSize for 10, kmlSize for 11, kgphSize for 12 and
	 * gkmSize for 13.
	 */
	int lhSize;
	int mpgSize;
	int kmlSize;
	int kgphSize;
	int gkmSize;

	/** Objekte der Umgebung */
	SharedPreferences prefs;
	Editor prefsEditor;
	FrameLayout zeigerframe;
	ZeigerStatsHintergrund zeigerstatshg;
	ZeigerTextanzeige linkeTextAnzeige;
	Handler handler;

	// LAYOUT
	FrameLayout rootLayout;
	ImageButton imageButton;
	Button button;

	// System
	/** last text message */
	MessageHelper messageHelper;

	// Behandeln von Interaktion
	OnTouchListener touchListener;
	OnClickListener clickListener;

	/** User Dialog - Frage beim Zurucksetzen */
	PopupDialog dialog;
	boolean powerOn = true;

	/**
	 * co2Mode and benzinMode are kept opposite, so onClick always takes exactly one of its two
	 * toggle branches.
	 */
	private boolean co2Mode = false;
	private boolean benzinMode = true;
	boolean resumed = false;
	/**
	 * firstIndex + 11 gives 12, the fuel preference default; secondIndex + 16 gives 16, the CO2
	 * preference default.
	 */
	private final int firstIndex = 1;
	private final int secondIndex = 0;

	/**
	 * Passed together to connection.register; the output array has one slot per registered id.
	 */
	private static final int[] REGISTER_IDS = { 11 };
	private static final int[] REGISTER_OUT = new int[1];

	/**
	 * Set by onVehicleDataUpdated and read at the end of onDestroy to relaunch this screen with
	 * the same intent.
	 */
	boolean restartPending = false;
	/**
	 * Back presses are swallowed while this is false.
	 */
	boolean exitAllowed = false;

	Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This receiver is registered for screen off and on here and unregistered in onDestroy, so
		// the two calls must stay paired.
		mReceiver = new ResetReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mReceiver, filter);
		engine = new FuelEngine();
		engine.attachSource(AppHelper.getInstance().getData().getSource());

		engine.loadPreferences(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()));
		connection = AppHelper.getInstance();

		// With a locked license neither the engine nor this activity is registered, but onDestroy
		// still removes both listeners and closes the connection.
		if(AppHelper.getLicenseStatus() != LicenseStatus.LOCKED) {
			connection.register(engine, REGISTER_IDS, REGISTER_OUT);
			connection.addListener(engine);
			connection.addListener(this);
		}

		// Clears the shared static state before this screen starts using it.
		AppState.reset();

		clickListener = this;
		touchListener = new TouchHandler(this);

		// Positive answers go to ResetConfirmListener and negative ones to ResetCancelListener.
		// The dialog is shown on the first onResume after each onCreate.
		DialogBuilder builder = new DialogBuilder(this);
		builder.setTitle(getString(R_string.ges_reset))
				.setMessage(getString(R_string.fd_Verbrauch_Reset))
				.setPositiveButton(getString(R_string.ja),
						new ResetConfirmListener(this))
				.setNegativeButton(getString(R_string.nein),
						new ResetCancelListener(this));
		dialog = builder.build();
	}

	@Override
	public void onLowMemory() {
		// Finishes before delegating so the screen is torn down under memory pressure.
		finish();
		super.onLowMemory();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch without acting on it; zone handling is done in touchZone.
		return true;
	}

	/** Touch zones: Touch zone of the screen depends on the layout: power switch, gauges, bottom. So
	 * the zones are overlaid with the layout. */
	final int touchZone(MotionEvent event) {
		// 100 means no zone. All bounds are fractions of the frame height h, and the checks run in
		// order, so a later match overwrites an earlier one.
		int zone = 100;
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		// leftBorder is the left edge of an h-by-h square at the right end of the frame. For
		// example, with w = 1000 and h = 400 it is 600, so the right gauge zone spans x 680 to
		// 920.
		int leftBorder = zeigerframe.getWidth() - zeigerframe.getHeight();

		if (eventY > 0.9 * zeigerframe.getHeight() && eventX < 0.2f * zeigerframe.getHeight()) {
			zone = 4; // Power
			AppState.touchLeft = true;
		}
		if (eventY > 0.85 * zeigerframe.getHeight()
				&& eventX > leftBorder + 0.7f * zeigerframe.getHeight()) {
			zone = 5;
			AppState.touchRight = true;
		}
		if (eventX > 0.2f * zeigerframe.getHeight() && eventX < 0.8f * zeigerframe.getHeight()
				&& eventY > 0.3f * zeigerframe.getHeight() && eventY < 0.54f * zeigerframe.getHeight()) {
			zone = 6; // Linke Anzeige
		}
		if (eventX > leftBorder + 0.2f * zeigerframe.getHeight()
				&& eventX < leftBorder + 0.8f * zeigerframe.getHeight()
				&& eventY > 0.3f * zeigerframe.getHeight() && eventY < 0.54f * zeigerframe.getHeight()) {
			zone = 7; // Rechte Anzeige
		}
		// The bottom zone counts only on ACTION_UP; on other actions the same area yields whatever
		// earlier check matched.
		if (eventX > zeigerframe.getHeight() / 4.0f && eventX < zeigerframe.getHeight() * 3.0f / 4.0f
				&& eventY > zeigerframe.getHeight() * 0.6f && eventY < zeigerframe.getHeight() * 0.83
				&& event.getAction() == MotionEvent.ACTION_UP) {
			zone = 0; // Bottom
		}
		// A touch in the power corner keeps zone 4. For example, with h = 400, x = 70 and y = 370
		// stays power, while x = 70 and y = 340 becomes zone 2.
		if (eventX > zeigerframe.getHeight() * 0.15f && eventX < 0.5f * zeigerframe.getHeight()
				&& eventY > (0.84 * zeigerframe.getHeight()) && zone != 4) {
			zone = 2;
			// aktueller touch ist in der bottom linie!
			if (!AppState.touchBottom) {
				AppState.touchBottom = true;
			}
		}
		if (eventX > zeigerframe.getHeight() * 0.5f && eventX < (zeigerframe.getHeight())
				&& eventY > 0.84 * zeigerframe.getHeight() && zone != 4) {
			zone = 2;
			// aktueller touch ist in der bottom linie!
			if (!AppState.touchBottom) {
				AppState.touchBottom = true;
			}
		}

		// Only a release in zone 2 resets the value texts, restarts rendering and refreshes the
		// engine. Every release clears all four touch flags, including touchLocked.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Aktion: reset und user action
			if (zone == 2) {
				AppState.valueText1 = "-";
				AppState.valueText2 = "-";
				if (gaugeView != null) {
					gaugeView.startRendering();
				}
				if (engine != null) {
					engine.refresh();
				}
				AppHelper.onUserAction();
			}
			// bei Release touch zones aufheben
			AppState.touchRight = false;
			AppState.touchLeft = false;
			AppState.touchLocked = false;
			AppState.touchBottom = false;
		}
		return zone;
	}

	/**
	 * Both arcs share the value range -20 to 200, color bounds 0.77 to 0.87 and 8 ticks. The left
	 * arc uses l100Size for radius and end, while the right arc uses a fixed radius of 200.
	 */
	final void setupGauge() {
		gaugeView = (GLSView) findViewById(R_id.zeigerrechtsbg);
		gaugeView.setLinks(false);
		gaugeView.setOnStoppedLoadingListener(this);
		gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77, .87, false, l100Size, 8, 0, 0, l100Size);
		gaugeView.setArcOptionsRight(-20, 200, 270, 0.77, .87, false, 200, 8, 90, 0, 200);
	}

	@Override
	protected void onPause() {
		// Engine preferences are saved only when the activity is really finishing, not on every
		// pause.
		if (isFinishing() && engine != null) {
			engine.savePreferences(PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()));
		}
		resumed = false;
		// Clearing this stops MaxPopup from drawing its panel.
		AppState.visible = false;
		if (messageHelper != null) {
			messageHelper.dismiss();
		}
		if (gaugeView != null) {
			// GLSurfaceView.onPause pauses its rendering thread and can release the GL surface.
			gaugeView.onPause();
		}
		((LinearLayout)findViewById(R_id.startingOverlay)).setVisibility(View.VISIBLE);
		// The starting overlay is made visible before the skin is unloaded, so the next resume
		// begins covered.
		SkinManager.unload();

		super.onPause();
	}

	final void loadSkin() {
		AppState.skinName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getString("pref_skin",getString(R_string.pref_skin_default));

		boolean skinChanged = true;
		// The skin is reloaded only when none is loaded or the stored name differs from the
		// preference.
		if (SkinManager.loaded && SkinManager.currentSkin.equals(AppState.skinName)){
			skinChanged = false;
		}
		
		if(skinChanged){
			SkinManager.load(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		// Clears the flag set by onVehicleDataUpdated.
		AppHelper.updating = false;
		// The layout is rebuilt on every resume, starting from the black screen with a progress
		// bar.
		setContentView(LayoutIds.zeiger_blackscreen);
		AppState.context = getApplicationContext();
		appContext = getApplicationContext();

		ProgressBar pb = ((ProgressBar)findViewById(R_id.progressBar));
		pb.setVisibility(View.VISIBLE);

		// The source is fetched again because the shared data may have changed while paused.
		engine.setSource(AppHelper.getInstance().getData().getSource());
		LoadTask task = new LoadTask(this);
		task.execute();

		super.onResume();
		// The dialog is nulled after showing, so it appears only once per onCreate.
		if (dialog != null) {
			dialog.show();
			dialog = null;
		}
	}

	/** Bereinigung. Nach dem Zerstoeren wird garbage collected. */
	@Override
	protected void onDestroy() {
		// Listeners are removed before the connection is closed.
		if(connection != null){
			connection.removeListener(engine);
			connection.removeListener(this);
			connection.close();
		}
		if (gaugeView != null) {
			gaugeView.release();
			gaugeView = null;
		}
		if (engine != null) {
			// The engine is reset before it is released.
			engine.reset();
			engine.release();
		}
		engine = null;
		AppState.sharedEngine = null;
		prefs = null;
		prefsEditor = null;
		zeigerframe = null;
		connection = null;
		if (zeigerstatshg != null) {
			zeigerstatshg.release();
			zeigerstatshg = null;
		}
		if (linkeTextAnzeige != null) {
			linkeTextAnzeige.release();
			linkeTextAnzeige = null;
		}
		handler = null;
		if (rootLayout != null) {
			rootLayout.removeAllViews();
		}
		rootLayout = null;
		imageButton = null;
		button = null;
		touchListener = null;
		clickListener = null;
		unregisterReceiver(mReceiver);
		mReceiver = null;
		AppState.context = null;
		appContext = null;
		// statusReceiver is unregistered only if it was set.
		if (statusReceiver != null) {
			unregisterReceiver(statusReceiver);
		}
		super.onDestroy();
		// Runs after super.onDestroy. It clears drawable callbacks and empties view groups so they
		// hold no references to the views.
		releaseViews(findViewById(R_id.fdrivelayout));
		// When a vehicle data update finished the activity, it is relaunched with the intent that
		// started it.
		if (restartPending) {
			startActivity(getIntent());
			restartPending = false;
		}
	}

	final void setPowerState(boolean bPowerOn) {
		// Stores the flag and writes one of two fixed codes into AppState.powerState.
		if (bPowerOn) {
			AppState.powerState = 88;
		} else {
			AppState.powerState = 89;
		}
		powerOn = bPowerOn;
	}


	@Override
	public void onClick(View button) {
		Intent intent;

		// Id 0 toggles between the fuel and CO2 unit groups; id 1 opens the options menu.
		switch (button.getId())
		{
		case 0:
			// Switches to the fuel group. The stored fuel preference picks the unit, defaulting to
			// 12: 13 selects mode 8 with lhSize, 15 mode 11, 14 mode 10 and 12 mode 9. Any other
			// value changes only the button text and the mode flags.
			if (co2Mode) // Button: to Benzin
			{
				// AppState.switching is true only while the mode and arc are being changed.
				AppState.switching = true;
				co2Mode = false;
				benzinMode = true;

				this.button.setText("CO2");
				prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefsEditor = prefs.edit();
				int voreinst = prefs.getInt("pref_Verbrauch_Benzin", firstIndex + 11);

				if (voreinst == 13) {
					AppState.fuelBenzin = true;
					AppState.altUnits = false;
					engine.setMode(8);
					AppState.displayMode = 8;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, lhSize, 8, 0, 0, lhSize);
					// Rendering is stopped after the arc changes and restarted once below, after
					// either branch.
					gaugeView.stopRendering();

					prefsEditor.putInt("pref_Verbrauch_Benzin",
							firstIndex + 12);
					zeigerstatshg.setLh();
					prefsEditor
							.putInt("pref_Verbrauch_Benzin", 13);
				} else if (voreinst == 15) {
					AppState.fuelBenzin = true;
					AppState.altUnits = true;
					engine.setMode(11);
					AppState.displayMode = 11;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, kmlSize, 8, 0, 0, kmlSize);
					gaugeView.stopRendering();

					prefsEditor
							.putInt("pref_Verbrauch_Benzin", 15);
					zeigerstatshg.setKml();
					prefsEditor.putInt("pref_Verbrauch_Benzin",
							15);
				} else if (voreinst == 14) {
					AppState.fuelBenzin = true;
					AppState.altUnits = true;
					engine.setMode(10);
					AppState.displayMode = 10;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, mpgSize, 8, 0, 0, mpgSize);
					gaugeView.stopRendering();

					prefsEditor.putInt("pref_Verbrauch_Benzin",
							14);
					zeigerstatshg.setMpg();
					prefsEditor.putInt("pref_Verbrauch_Benzin",
							14);
				} else if (voreinst == 12) {
					AppState.fuelBenzin = true;
					AppState.altUnits = false;
					engine.setMode(9);
					AppState.displayMode = 9;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, l100Size, 8, 0, 0, l100Size);
					gaugeView.stopRendering();

					prefsEditor.putInt("pref_Verbrauch_Benzin",
							firstIndex + 11);
					zeigerstatshg.setL100Km();
					prefsEditor.putInt("pref_Verbrauch_Benzin",
							12);
				}
				AppState.switching = false;
			} else if (benzinMode) {
				AppState.switching = true;
				this.button.setText(R_string.verbrauch);
				benzinMode = false;
				co2Mode = true;
				
				prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefsEditor = prefs.edit();
				int voreinst = prefs.getInt("pref_Verbrauch_Co2", secondIndex + 16);

				if (voreinst == 17) {
					AppState.fuelBenzin = false;
					AppState.altUnits = false;
					engine.setMode(12);
					AppState.displayMode = 12;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, kgphSize, 8, 0, 0, kgphSize);
					gaugeView.stopRendering();

					prefsEditor.putInt("pref_Verbrauch_Co2",
							secondIndex + 17);
					zeigerstatshg.setKgph();
					prefsEditor.putInt("pref_Verbrauch_Co2",
							17);
				} else if (voreinst == 16) {
					AppState.fuelBenzin = false;
					AppState.altUnits = false;
					engine.setMode(13);
					AppState.displayMode = 13;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, gkmSize, 8, 0, 0, gkmSize);
					gaugeView.stopRendering();

					prefsEditor.putInt("pref_Verbrauch_Co2",
							secondIndex + 16);
					zeigerstatshg.setGkm();
					prefsEditor.putInt("pref_Verbrauch_Co2",
							16);
				}
				AppState.switching = false;
			}
			// Runs after either toggle branch, so the gauge resumes and the engine recomputes in
			// the new mode.
			if (gaugeView != null) {
				gaugeView.startRendering();
			}
			if (engine != null) {
				engine.refresh();
			}
			AppHelper.onUserAction();
			break;

		case 1:
			// The menu screen receives the options XML, a title, an info text and the finish key
			// from AppHelper's menu data.
			intent = new Intent(getApplicationContext(),
					MenuActivity.class);
			intent.putExtra("prefXml", R_xml.pref_fd_options);
			intent.putExtra("title", "Wählen Sie eine Aktion...");
			intent.putExtra("info", R_string.info_fdrive);
			intent.putExtra("fin", AppHelper.getMenuData().getFinishKey());
			startActivity(intent);
			AppHelper.onUserAction();
			break;
		}
	}

	/** Options Menu. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opens MenuActivity each time the menu would be prepared, instead of showing a native
		// options menu.
		super.onPrepareOptionsMenu(menu);
		Intent intent = new Intent(getApplicationContext(),MenuActivity.class);
		intent.putExtra("prefXml", R_xml.pref_fd_options);
		intent.putExtra("info", R_string.info_fdrive);
		intent.putExtra("title","Wählen Sie eine Aktion...");
		intent.putExtra("fin", AppHelper.getMenuData().getFinishKey());
		startActivity(intent);
		return true;
	};

	/** Lest die Preferences Werte aus. */
	public final void restorePreferences() {
		// Hier wird ausgewertet von welchem Zwischenschirm die Einstellungen
		// bestaetigt wurden
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Editor editor = pref.edit();
		try {
			// The clicked marker holds the key of the option confirmed on the menu screen and is
			// cleared below, so one action is never repeated.
			String key = pref.getString("clicked", "0");
			if (key.contains("pref_fd_options_Beenden")) {
				finish();
			} else if (key.contains("pref_fd_ges_reset")) {
				// A reset confirmed in the menu clears the engine's totals here.
				engine.reset();
			}

			// Pref Spritpreis auslesen und im statistik objekt ablegen
			float spritPreis = pref.getFloat("pref_spritkosten", 1.6f);
			if (engine != null) {
				engine.setFuelPrice(spritPreis);
			}

			// Anzeigedauer Popup speichern
			int t = pref.getInt("pref_fd_options_AnzeigedauerMax", 21);
			// The stored choice selects the popup display duration; the default is 21, giving 1.
			// An unknown value leaves the previous duration unchanged.
			switch (t) {
				case 18:
					AppState.displayDuration = 5;
					break;
				case 19:
					AppState.displayDuration = 10;
					break;
				case 20:
					AppState.displayDuration = -1;
					break;
				case 21:
					AppState.displayDuration = 1;
					break;
            }

			int gewaehltB = pref.getInt("pref_Verbrauch_Benzin", firstIndex + 11);
			int gewaehltC = pref.getInt("pref_Verbrauch_Co2", secondIndex + 16);

			// The current group from AppState.fuelBenzin decides which preference is applied. The
			// fuel branch never clears the flag, so the CO2 block below runs only for the CO2
			// group.
			if (AppState.fuelBenzin) {
				if (gewaehltB == 13) {
					AppState.fuelBenzin = true;
					AppState.altUnits = false;
					engine.setMode(8);
					AppState.displayMode = 8;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, lhSize, 8, 0, 0, lhSize);
					gaugeView.stopRendering();

					zeigerstatshg.setLh();
					editor.putInt("pref_Verbrauch_Benzin", firstIndex + 12);
					editor.putInt("pref_Verbrauch_Benzin", 13);
				} else if (gewaehltB == 15) {
					AppState.fuelBenzin = true;
					AppState.altUnits = true;
					engine.setMode(11);
					AppState.displayMode = 11;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, kmlSize, 8, 0, 0, kmlSize);
					gaugeView.stopRendering();

					editor.putInt("pref_Verbrauch_Benzin", 15);
					zeigerstatshg.setKml();
					editor.putInt("pref_Verbrauch_Benzin", 15);
				} else if (gewaehltB == 14) {
					AppState.fuelBenzin = true;
					AppState.altUnits = true;
					engine.setMode(10);
					AppState.displayMode = 10;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, mpgSize, 8, 0, 0, mpgSize);
					gaugeView.stopRendering();

					editor.putInt("pref_Verbrauch_Benzin", 14);
					zeigerstatshg.setMpg();
					editor.putInt("pref_Verbrauch_Benzin", 14);
				} else if (gewaehltB == 12) {
					AppState.fuelBenzin = true;
					AppState.altUnits = false;
					engine.setMode(9);
					AppState.displayMode = 9;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, l100Size, 8, 0, 0, l100Size);
					gaugeView.stopRendering();

					editor.putInt("pref_Verbrauch_Benzin", 12);
					zeigerstatshg.setL100Km();
					editor.putInt("pref_Verbrauch_Benzin", 12);
				}
			}
			if (!AppState.fuelBenzin) {
				if (gewaehltC == 17) {
					AppState.fuelBenzin = false;
					AppState.altUnits = false;
					engine.setMode(12);
					AppState.displayMode = 12;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, kgphSize, 8, 0, 0, kgphSize);
					gaugeView.stopRendering();

					editor.putInt("pref_Verbrauch_Co2", secondIndex + 17);
					zeigerstatshg.setKgph();
					editor.putInt("pref_Verbrauch_Co2", 17);
				} else if (gewaehltC == 16) {
					AppState.fuelBenzin = false;
					AppState.altUnits = false;
					engine.setMode(13);
					AppState.displayMode = 13;
					gaugeView.setArcOptionsLeft(-20, 200, 0, 0.77,
							.87, false, gkmSize, 8, 0, 0, gkmSize);
					gaugeView.stopRendering();

					editor.putInt("pref_Verbrauch_Co2", secondIndex + 16);
					zeigerstatshg.setGkm();
					editor.putInt("pref_Verbrauch_Co2", 16);
				}
			}
		} catch (Exception e) {
			editor.putString("clicked", getString(R_string.pref_nA));
			editor.commit();
		}
		editor.putString("clicked", getString(R_string.pref_nA));
		editor.commit();

		// Keeps the button label and toggle flags in line when a CO2 mode was restored.
		if (AppState.displayMode == 12 || AppState.displayMode == 13) {
			this.button.setText(R_string.verbrauch);
			co2Mode = true;
			benzinMode = false;
		}
		engine.save();
	}
	
	/** Wenn Back bei den Options das Programm beendet */
	@Override
	public void onBackPressed() {
		if (this.exitAllowed) {
			finish();
			AppHelper.onUserAction();
			super.onBackPressed();
		}
	}

	private BroadcastReceiver statusReceiver;
	private BroadcastReceiver mReceiver;

	private void releaseViews(View listItem) {
		if (listItem != null) {
			if (listItem.getBackground() != null) {
				listItem.getBackground().setCallback(null);
			}
			if (listItem instanceof ViewGroup) {
				// Children are released before their parent is emptied, so the whole tree is
				// walked.
				for (int i = 0; i < ((ViewGroup) listItem).getChildCount(); i++) {
					releaseViews(((ViewGroup) listItem).getChildAt(i));
				}
				try {
					((ViewGroup) listItem).removeAllViews();
				} catch (UnsupportedOperationException e) {
					// not supported
				}
			}
		}
	}

	/** Check for a working connection to the data source */
	final void checkConnection(){
		if(connection != null) {
			// States 303 and 304 count as connected; every other state shows the no-connection
			// message.
			switch(connection.getState()){
				case 303:
				case 304:
					break;
				default:
					messageHelper.show(getString(R_string.meldung_no_connection));
			}
		}
	}

	@Override
	public final void onStoppedLoading() {
		// Whatever thread reports the end of loading, StartupRunnable always runs on the UI
		// thread.
		runOnUiThread(new StartupRunnable(this));
	}
	

	@Override
	public final void onStatusChanged(int newStatus) {
		
	}

	@Override
	public final void onVehicleDataUpdated(TitleSource data) {
		// New vehicle data closes this screen and sets restartPending so onDestroy restarts it.
		// AppHelper.updating stays set until the next onResume.
		ToastPopup.show(getApplicationContext(), getString(R_string.aktualisiere_fahrzeugdaten_));
		finish();
		restartPending = true;
		AppHelper.updating = true;
	}

}
