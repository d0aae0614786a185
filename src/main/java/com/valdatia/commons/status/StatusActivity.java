/*
 * Shows a status screen with three rows, for GPS, internet and vehicle, each made of an icon, a
 * value text, a progress bar and an OK label, plus a menu button on the GPS and internet rows. The
 * activity registers itself with StatusManager and ConnectionMonitor from onStart to onStop, and
 * with StateMonitor from onResume to onPause. The overridden setGpsState, setInternetState and
 * setVehicleState receive integer codes, store them and switch the matching row's views. onClick
 * reads the stored codes to decide whether a tap opens an activation dialog, shows a toast or does
 * nothing.
 */
package com.valdatia.commons.status;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatia.commons.DialogBuilder;
import com.valdatia.commons.DisplayUtils;
import com.valdatia.commons.DrawableIds;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.PopupDialog;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ToastPopup;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

/**
 * @description		Zeigt den Verbindungsstatus von GPS, Internet und Fahrzeug an
 * 					und reagiert auf Veränderungen.
 */
public class StatusActivity extends Activity implements StatusCallback, StatusObserver, StateChangeListener, StatusListener {

	private TextView headerTitle;
	private Button confirmButton;

	private ImageButton gpsMenuButton;
	private ImageButton internetMenuButton;

	private TextView gpsValue;
	private ImageView gpsIcon;

	private ImageView carIcon;
	private TextView vehicleValue;

	private TextView internetValue;
	private ImageView internetIcon;

	private ProgressBar gpsProgress;
	private ProgressBar internetProgress;
	private ProgressBar vehicleProgress;

	private TextView vehicleOk;
	private TextView internetOk;
	private TextView gpsOk;

	/**
	 * Holds only the most recently created dialog. Each new GPS or internet dialog replaces the
	 * reference.
	 */
	private PopupDialog dialog;

	/**
	 * Before the first setGpsState call this is 0. onClick only reacts to 1, so an early tap on
	 * the GPS row does nothing.
	 */
	private int gpsState;
	private int internetState;
	/**
	 * Defaults to 0, which is neither 300 nor 301, so the vehicle toast stays off until a waiting
	 * code arrives.
	 */
	private int vehicleState;

	/**
	 * Starts false, so an internet tap opens the activation dialog before any internet code has
	 * arrived. Codes 9 and 10 set it back to false. Most other codes set it true, and -1 reads it
	 * without changing it.
	 */
	private boolean internetConnected = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sets the dim-behind and fullscreen window flags before setContentView, so they are
		// already in place when the layout is attached.
		getWindow().setFlags(LayoutParams.FLAG_DIM_BEHIND, LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		// Hardware volume keys now adjust the music stream, which is the same stream TtSService
		// passes to the speech engine.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(LayoutIds.status);

		headerTitle = (TextView) findViewById(ViewIds.header_title);
		headerTitle.setTextSize(DisplayUtils.getTextSize(this, 0.053f, true));
		headerTitle.setText(getString(StringIds.verbindungsstatus));

		confirmButton = (Button) findViewById(ViewIds.confirmCarDialog_buttonOK);
		confirmButton.setTextSize(DisplayUtils.getTextSize(this, 0.06f, true));

		gpsIcon = (ImageView) findViewById(ViewIds.gps);
		carIcon = (ImageView) findViewById(ViewIds.car);
		internetIcon = (ImageView) findViewById(ViewIds.internet);

		// All three icons start red and stay red until the first callback for their row.
		internetIcon.setImageResource(DrawableIds.internet_status_rot);
		carIcon.setImageResource(DrawableIds.fhzg_status_rot);
		gpsIcon.setImageResource(DrawableIds.gps_status_rot);

		gpsValue = (TextView) findViewById(ViewIds.home_status_gps_value);
		internetValue = (TextView) findViewById(ViewIds.home_status_internet_value);
		vehicleValue = (TextView) findViewById(ViewIds.home_status_fahrzeug_value);

		vehicleValue.setText(StringIds.fz_warten);
		gpsValue.setText(StringIds.gps_warten);

		gpsValue.setTextSize(DisplayUtils.getTextSize(this, 0.0522f, true));
		vehicleValue.setTextSize(DisplayUtils.getTextSize(this, 0.0522f, true));
		internetValue.setTextSize(DisplayUtils.getTextSize(this, 0.0522f, true));

		gpsMenuButton = (ImageButton) findViewById(ViewIds.home_status_gps_menu);
		internetMenuButton = (ImageButton) findViewById(ViewIds.home_status_internet_menu);
		// Menu buttons and progress bars start hidden. Only specific state codes in the setters
		// make them visible.
		gpsMenuButton.setVisibility(View.GONE);
		internetMenuButton.setVisibility(View.GONE);

		gpsProgress = (ProgressBar) findViewById(ViewIds.progressBar_gps);
		internetProgress = (ProgressBar) findViewById(ViewIds.progressBar_internet);
		vehicleProgress = (ProgressBar) findViewById(ViewIds.progressBar_fhzg);
		gpsProgress.setVisibility(View.GONE);
		internetProgress.setVisibility(View.GONE);
		vehicleProgress.setVisibility(View.GONE);

		internetOk = (TextView) findViewById(ViewIds.home_status_internet_ok);
		gpsOk = (TextView) findViewById(ViewIds.home_status_gps_ok);
		vehicleOk = (TextView) findViewById(ViewIds.home_status_fhzg_ok);

		gpsOk.setText(StringIds.ok);
		internetOk.setTag(StringIds.ok);
		vehicleOk.setText(StringIds.ok);

		gpsOk.setTextSize(DisplayUtils.getTextSize(this, 0.053f, true));
		internetOk.setTextSize(DisplayUtils.getTextSize(this, 0.053f, true));
		vehicleOk.setTextSize(DisplayUtils.getTextSize(this, 0.053f, true));

		// OK labels stay hidden until a green state (GPS 0, internet 0 or 3, vehicle 304) shows
		// them.
		internetOk.setVisibility(View.GONE);
		gpsOk.setVisibility(View.GONE);
		vehicleOk.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered here and removed in onStop, so these two sources only reach the activity
		// while it is visible.
		StatusManager.getInstance(getApplicationContext()).addListener(this);
		ConnectionMonitor.getInstance(getApplicationContext(), this).addListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// StateMonitor is paired more tightly: it is added on resume and removed in onPause.
		StateMonitor.getInstance(getApplicationContext()).addListener(this);
		try {
			// A refresh is requested on every resume. Any exception is swallowed, so a failure
			// leaves the rows as they were.
			StatusManager.getInstance(getApplicationContext()).refresh();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		StateMonitor.removeListener(this);
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		StatusManager.removeListener(this);
		ConnectionMonitor.removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// By this point onStop and onPause have unregistered every listener. The setters use these
		// fields without null checks, so they must not run after this.
		gpsMenuButton = null;
		internetMenuButton = null;

		gpsValue = null;
		gpsIcon = null;

		carIcon = null;
		vehicleValue = null;

		internetValue = null;
		internetIcon = null;

		gpsProgress = null;
		internetProgress = null;
		vehicleProgress = null;

		vehicleOk = null;
		internetOk = null;
		gpsOk = null;

		dialog = null;
		dialog = null;
	}

	/**
	 * Click handler bound by view id. The GPS row reacts only in state 1, the internet row in
	 * state 2 or 4 or while not connected, and the vehicle row only while waiting (300 or 301).
	 */
	public void onClick(final View v) {
		int id = v.getId();
		if (id == ViewIds.home_status_gps_value || id == ViewIds.home_status_gps_menu) {
			// GPS Auswahl
			if (gpsState == 1) {
				AppHelper.clickFeedback();
				// Drops the old reference before building the new dialog. An earlier dialog is not
				// dismissed here.
				dialog = null;

				DialogBuilder builder = new DialogBuilder(this);
				builder.setTitle(getString(StringIds.gps_akt)) //
						.setMessage(getString(StringIds.gps_popup)) //
						.setPositiveButton(getString(StringIds.ok), new GpsOkListener(this)) //
						.setNegativeButton(getString(StringIds.abbrechen),
								new GpsCancelListener(this));
				dialog = builder.create();
				dialog.show();
			}
		} else if (id == ViewIds.home_status_internet_value || id == ViewIds.home_status_internet_menu) {
			// Internet Auswahl
			if (internetState == 2 || internetState == 4 || !internetConnected) {
				AppHelper.clickFeedback();
				dialog = null;

				DialogBuilder builder = new DialogBuilder(this);
				builder.setTitle(getString(StringIds.internet_akt)) //
						.setMessage(getString(StringIds.internet_popup)) //
						.setPositiveButton(getString(StringIds.ok),
								new InternetOkListener(this)) //
						.setNegativeButton(getString(StringIds.abbrechen),
								new InternetCancelListener(this));
				dialog = builder.create();
				dialog.show();
			}
		} else if (id == ViewIds.home_status_fahrzeug_value
				&& (vehicleState == 301 || vehicleState == 300)) {
			// Fahrzeug
			AppHelper.clickFeedback();
			// The vehicle row has no menu button, so only taps on its value text are checked.
			ToastPopup.show(getApplicationContext(), getString(StringIds.cds_popup));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppHelper.clickFeedback();
	}

	@Override
	public final void setGpsState(int gpsState) {
		// The code is stored before the switch. An unknown code still changes what onClick reacts
		// to, even though the default branch leaves the views untouched.
		this.gpsState = gpsState;
		switch (gpsState) {

		case 1: {
			// Gps auf Rot setzen
			gpsIcon.setImageResource(DrawableIds.gps_status_rot);
			// Code 1 is the only GPS state that shows the menu button, which matches the gpsState
			// == 1 check in onClick.
			gpsValue.setText(StringIds.gps_aktivieren);
			gpsProgress.setVisibility(View.GONE);
			gpsMenuButton.setVisibility(View.VISIBLE);
			gpsOk.setVisibility(View.GONE);
			break;
		}
		case 2: {
			// Gps auf Rot setzen
			gpsIcon.setImageResource(DrawableIds.gps_status_rot);
			gpsValue.setText(StringIds.gps_warten);
			// Codes 2 and 3 both show the spinner. They differ only in icon colour and text.
			gpsProgress.setVisibility(View.VISIBLE);
			gpsMenuButton.setVisibility(View.GONE);
			gpsOk.setVisibility(View.GONE);
			break;
		}
		case 3: {
			// Gps auf Gelb setzen
			gpsIcon.setImageResource(DrawableIds.gps_status_gelb);
			gpsValue.setText(StringIds.gps_verbunden_schwach);
			gpsProgress.setVisibility(View.VISIBLE);
			gpsMenuButton.setVisibility(View.GONE);
			gpsOk.setVisibility(View.GONE);
			break;
		}
		case 0: {
			// gps auf Grün setzen
			gpsIcon.setImageResource(DrawableIds.gps_status_gruen);
			gpsValue.setText(StringIds.gps_verbunden);
			gpsProgress.setVisibility(View.GONE);
			gpsMenuButton.setVisibility(View.GONE);
			gpsOk.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}

	}

	@Override
	public final void setInternetState(int inState) {
		// Stored before the switch, so onClick sees even codes that fall to the default branch.
		internetState = inState;

		switch (inState) {

		case 3:
			// Internet auf Gruen setzen
			internetConnected = true;
			internetValue.setText(StringIds.int_verbunden);
			internetIcon.setImageResource(DrawableIds.internet_status_gruen);
			internetMenuButton.setVisibility(View.GONE);
			internetProgress.setVisibility(View.GONE);
			internetOk.setVisibility(View.VISIBLE);
			break;
		case 1:
			// Internet im warten
			internetConnected = true;
			internetProgress.setVisibility(View.VISIBLE);
			internetMenuButton.setVisibility(View.GONE);
			internetValue.setText(StringIds.int_warten);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetOk.setVisibility(View.GONE);
			break;
		// The result depends on earlier codes. After 3, then -1, the row shows the waiting text
		// with a spinner. After 10, then -1, internetConnected is still false, so the activation
		// text and menu button appear.
		case -1:
			// bisher verbunden: warten, sonst zum Aktivieren auffordern
			if (internetConnected) {
				internetProgress.setVisibility(View.VISIBLE);
				internetMenuButton.setVisibility(View.GONE);
				internetValue.setText(StringIds.int_warten);
				internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
				internetOk.setVisibility(View.GONE);
				break;
			}
			internetValue.setText(StringIds.int_aktivieren);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetMenuButton.setVisibility(View.VISIBLE);
			internetOk.setVisibility(View.GONE);
			internetProgress.setVisibility(View.GONE);
			break;
		// Codes 2 and 4 produce the same view and are the connected states in which onClick still
		// opens the internet dialog.
		case 2:
			internetConnected = true;
			internetValue.setText(StringIds.int_aktivieren);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetMenuButton.setVisibility(View.VISIBLE);
			internetOk.setVisibility(View.GONE);
			internetProgress.setVisibility(View.GONE);
			break;
		// --------------------------------------------------------------
		case 4:
			internetConnected = true;
			internetValue.setText(StringIds.int_aktivieren);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetProgress.setVisibility(View.GONE);
			internetMenuButton.setVisibility(View.VISIBLE);
			internetOk.setVisibility(View.GONE);
			break;
		// --------------------------------------------------------------
		case 0:
			// mobiles Internet auf Gruen setzen
			internetConnected = true;
			internetMenuButton.setVisibility(View.GONE);
			internetProgress.setVisibility(View.GONE);
			internetOk.setVisibility(View.VISIBLE);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_gruen);
			break;
		// --------------------------------------------------------------
		case 10:
			// Codes 9 and 10 hide the menu button, but internetConnected becomes false, so a tap
			// on the value text still opens the internet dialog.
			internetConnected = false;
			internetValue.setText(StringIds.int_no_SIM);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetProgress.setVisibility(View.GONE);
			internetMenuButton.setVisibility(View.GONE);
			internetOk.setVisibility(View.GONE);
			break;

		case 9:
			internetConnected = false;
			internetValue.setText(StringIds.int_SIM_locked);
			internetIcon.setImageResource(DrawableIds.mo_internet_status_rot);
			internetProgress.setVisibility(View.GONE);
			internetMenuButton.setVisibility(View.GONE);
			internetOk.setVisibility(View.GONE);
			break;
		// --------------------------------------------------------------
		case 5:
			internetConnected = true;
			internetValue.setText(StringIds.mobile_gprs);
			break;
		case 8:
			internetConnected = true;
			internetValue.setText(StringIds.mobile_h);
			break;
		case 6:
			internetConnected = true;
			internetValue.setText(StringIds.mobile_edge);
			break;
		case 7:
			internetConnected = true;
			internetValue.setText(StringIds.mobile_3g);
			break;
		// --------------------------------------------------------------
		default:
			break;
		}

	}

	@Override
	public final void setVehicleState(int carState) {
		// Stored first, as in the other setters, so the 300/301 toast check in onClick follows the
		// latest code.
		this.vehicleState = carState;

		switch (carState) {

		case 304: {

			vehicleValue.setText(StringIds.fz_verbunden);
			carIcon.setImageResource(DrawableIds.fhzg_status_gruen);
			vehicleProgress.setVisibility(View.GONE);
			vehicleOk.setVisibility(View.VISIBLE);

			break;
		}
		// Codes 300 and 301 share one branch and are the only codes that enable the vehicle toast.
		case 300:
		case 301: {
			carIcon.setImageResource(DrawableIds.fhzg_status_rot);
			vehicleValue.setText(StringIds.fz_warten);
			vehicleProgress.setVisibility(View.VISIBLE);
			vehicleOk.setVisibility(View.GONE);
			break;
		}
		case 302: {
			carIcon.setImageResource(DrawableIds.fhzg_status_gelb);
			vehicleValue.setText(StringIds.fz_motor_starten);
			vehicleProgress.setVisibility(View.VISIBLE);
			vehicleOk.setVisibility(View.GONE);
			break;
		}
		case 303: {
			carIcon.setImageResource(DrawableIds.fhzg_status_gelb);
			vehicleValue.setText(StringIds.meldung_motor_starten);
			vehicleProgress.setVisibility(View.VISIBLE);
			vehicleOk.setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}
		// Runs for every code, including ones that hit the default branch.
		carIcon.postInvalidate();

	}

	/**
	 * Finishes the activity after the click feedback.
	 */
	public void closeStats(View v) {
		AppHelper.clickFeedback();
		super.finish();
	}

	/**
	 * The flag callback is accepted but does not change the display.
	 */
	@Override
	public final void onFlagChanged(boolean flagConnected) {
	}
}
