/*
 * Shows live status for location, OBD connection and online service. onStart registers the
 * activity with the data store, settings store and callbacks, and onStop removes it again, so
 * updates only arrive while the screen is visible. Each callback updates the views and records its
 * latest code in state, noConnection, lastStatusCode or hasActiveStatus. onClick reads those
 * fields to decide whether a tap opens the location settings dialog, the roaming settings dialog
 * or a help toast. When ELM mode is on and no dongle address is set, the screen sends the user to
 * device selection instead of showing a status.
 */
package com.valdatia.ddbase;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.car.model.CarObject;
import obd.connection.DeviceListener;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.car.data.DataStore;
import app.car.data.SettingsStore;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;
import app.ui.CustomDialog;

public class StatusActivity extends BaseActivity implements
		SettingsStore.Listener, DataStore.Listener,
		DeviceListener {
	
	private ImageButton retryButton;
	private TextView statusText;
	private ImageView connectionImage;
	private TextView messageText;
	private ImageView motorImage;
	private Button actionButton;
	private ProgressBar progressBar;
	private ProgressBar busyBar;
	private ProgressBar waitBar;
	private TextView connectedLabel;
	private TextView hintText;
	private TextView errorText;
	private TextView titleText;
	private TextView detailText;
	private ImageButton settingsButton;
	private ImageView stateImage;
	private CustomDialog dialog;
	/**
	 * Latest location code; onClick opens the location dialog only when it is 4.
	 */
	private int state;
	/**
	 * Latest online code, including codes the switch ignores; until the first callback it holds 0.
	 */
	private int lastStatusCode;
	
	/**
	 * True only while the last connection status was keine_verbindung; it gates the help toast.
	 */
	boolean noConnection = false;
	/**
	 * Cleared by codes 9 and 10 and set by most other codes; code -1 reads it without changing it.
	 */
	private boolean hasActiveStatus = false;
	
	/**
	 * The builder's positive button opens the system location source settings; the negative button
	 * cancels.
	 */
	private void showLocationDialog() {
		dialog = null;
		CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(this);
		dialogBuilder.setTitleText(getString(StringIds.locationDialogTitle));
		dialogBuilder.setMessageText(getString(StringIds.locationDialogMessage));
		dialogBuilder.setPositiveButtonText(getString(StringIds.settings), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButtonText(getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void showRoamingDialog(){
		dialog = null;
		CustomDialog.DialogBuilder dialogBuilder = new CustomDialog.DialogBuilder(this);
		dialogBuilder.setTitleText(getString(StringIds.roamingDialogTitle));
		dialogBuilder.setMessageText(getString(StringIds.roamingDialogMessage));
		dialogBuilder.setPositiveButtonText(getString(StringIds.settings), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the data roaming settings through its action string.
				startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
				dialog.dismiss();
			}
		});
		dialogBuilder.setNegativeButtonText(getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		dialog = dialogBuilder.create();
		dialog.show();
	}

	private void showHelp(){
		DialogUtils.showShortToast(getApplicationContext(), getString(StringIds.connectionHelp));
	}

	@Override
	public void onLocationStateChanged(int state) {
		this.state = state;
		// Handles codes 1 to 4; other values are stored in state but change no views.
		switch(state){
			case 3:
				stateImage.setImageResource(DrawableIds.gpsReady);
				statusText.setText(StringIds.gpsReady);
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				// Shows the settings label only in the ready state.
				errorText.setVisibility(View.VISIBLE);
				break;
			case 2:
				stateImage.setImageResource(DrawableIds.gpsSearching);
				statusText.setText(StringIds.gpsSearching);
				progressBar.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
				break;
			case 4:
				// location disabled, offer the settings dialog
				stateImage.setImageResource(DrawableIds.gpsInactive);
				statusText.setText(StringIds.gpsDisabled);
				progressBar.setVisibility(View.GONE);
				// The retry button is visible only here, matching onClick's state 4 check.
				retryButton.setVisibility(View.VISIBLE);
				errorText.setVisibility(View.GONE);
				break;
			case 1:
				stateImage.setImageResource(DrawableIds.gpsInactive);
				statusText.setText(StringIds.gpsInitializing);
				progressBar.setVisibility(View.VISIBLE);
				retryButton.setVisibility(View.GONE);
				errorText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStatusChanged(DeviceListener.ConnectionStatus status) {
		// Reset first so every status other than keine_verbindung clears it.
		noConnection = false;
		
		switch (status) {
			case keine_verbindung:
				connectionImage.setImageResource(DrawableIds.connectionNone);
				messageText.setText(StringIds.noConnection);
				waitBar.setVisibility(View.VISIBLE);
				connectedLabel.setVisibility(View.GONE);
				noConnection = true;
				break;
			// nur_bluetooth shares the engine-off display with verbunden_motor_aus.
			case nur_bluetooth:
			case verbunden_motor_aus:
				connectionImage.setImageResource(DrawableIds.connectionEngineOff);
				messageText.setText(StringIds.engineOff);
				waitBar.setVisibility(View.VISIBLE);
				connectedLabel.setVisibility(View.GONE);
				break;
			case verbunden_motor_an:
				messageText.setText(StringIds.engineOn);
				connectionImage.setImageResource(DrawableIds.connectionEngineOn);
				waitBar.setVisibility(View.GONE);
				connectedLabel.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		// postInvalidate queues a redraw and may be called off the UI thread.
		connectionImage.postInvalidate();
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onProtocolSelected(CarObject po) {
	}

	void playClickFeedback() {
		Analytics.playClick();
	}
	
	public void closeStats(View v) {
		playClickFeedback();
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		playClickFeedback();
	}

	/**
	 * Each target view id maps to an action that runs only when the recorded state calls for it;
	 * otherwise the tap does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.statusText || id == ViewIds.retryButton) {
			if (state == 4){
				playClickFeedback();
				showLocationDialog();
			}
		} else if (id == ViewIds.messageText) {
			if (noConnection){
				playClickFeedback();
				showHelp();
			}
		} else if (id == ViewIds.detailText || id == ViewIds.settingsButton) {
			// Offered when the last code was 2 or 4 or no code has set an active status.
			if (lastStatusCode == 2 || lastStatusCode == 4 || !hasActiveStatus){
				playClickFeedback();
				showRoamingDialog();
			}
		}
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Flags are set before setContentView so the first layout pass is already fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.status);
		
		titleText = (TextView) findViewById(ViewIds.title);
		ViewUtils.styleRegularWhiteText(titleText, 0.053f);
		titleText.setText(getString(StringIds.statusTitle));

		actionButton = (Button) findViewById(ViewIds.actionButton);
		ViewUtils.styleButton(actionButton);
		
		stateImage = (ImageView) findViewById(ViewIds.stateImage);
		
		connectionImage = (ImageView) findViewById(ViewIds.connectionImage);
		motorImage = (ImageView) findViewById(ViewIds.motorImage);
		// Initial images shown until the first callback arrives.
		motorImage.setImageResource(DrawableIds.onlineInitial);
		connectionImage.setImageResource(DrawableIds.connectionNone);
		
		stateImage.setImageResource(DrawableIds.gpsInactive);

		statusText = (TextView) findViewById(ViewIds.statusText);
		detailText = (TextView) findViewById(ViewIds.detailText);
		messageText = (TextView) findViewById(ViewIds.messageText);
		messageText.setText(StringIds.noConnection);
		statusText.setText(StringIds.gpsInitializing);
		ViewUtils.styleRegularText(statusText, 0.0522f);
		ViewUtils.styleRegularText(messageText, 0.0522f);
		ViewUtils.styleRegularText(detailText, 0.0522f);
		
		retryButton = (ImageButton) findViewById(ViewIds.retryButton);
		settingsButton = (ImageButton) findViewById(ViewIds.settingsButton);
		retryButton.setVisibility(View.GONE);
		settingsButton.setVisibility(View.GONE);

		progressBar = (ProgressBar) findViewById(ViewIds.progressBar);
		busyBar = (ProgressBar) findViewById(ViewIds.busyBar);
		waitBar=(ProgressBar)findViewById(ViewIds.waitBar);

		progressBar.setVisibility(View.GONE);
		busyBar.setVisibility(View.GONE);
		waitBar.setVisibility(View.GONE);
		
		hintText = (TextView) findViewById(ViewIds.hintText);
		errorText = (TextView) findViewById(ViewIds.errorText);
		connectedLabel = (TextView) findViewById(ViewIds.connectedLabel);
		// All three labels carry the settings string; visibility decides which of them appear.
		errorText.setText(StringIds.settings);
		hintText.setText(StringIds.settings);
		connectedLabel.setText(StringIds.settings);
		ViewUtils.styleRegularText(errorText, 0.053f);
		ViewUtils.styleRegularText(hintText, 0.053f);
		ViewUtils.styleRegularText(connectedLabel, 0.053f);
		hintText.setVisibility(View.GONE);
		errorText.setVisibility(View.GONE);
		connectedLabel.setVisibility(View.GONE);

		// redirect to device select when no bluetooth adapter is selected
		if (Prefs.GeneralPrefs.elm.getValue() && Prefs.GeneralPrefs.dongleMac.isDefault()){
			// no device selected
			messageText.setText(StringIds.selectDevice);
			messageText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent Btiout = new Intent();
					Btiout.setClassName(getApplicationContext(), "com.valdatia.drivedeck.elm.BTSelect");
					startActivity(Btiout);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		// Drops the view references once the activity is destroyed.
		super.onDestroy();
		retryButton = null;
		settingsButton = null;
		statusText = null;
		stateImage = null;
		connectionImage = null;
		messageText = null;
		detailText = null;
		motorImage = null;
		progressBar = null;
		busyBar = null;
		waitBar = null;
		connectedLabel = null;
		hintText = null;
		errorText = null;
		dialog = null;
		dialog = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here, paired with removal in onStop, keeps callbacks from reaching a
		// stopped screen.
		AppBase.getDataStore().addListener(this);
		AppBase.getSettingsStore().addListener(this);
		AppBase.getCallbacks().addListener(this);

		// avoid callbacks if no dongle is selected
		if (!Prefs.GeneralPrefs.elm.getValue() || !Prefs.GeneralPrefs.dongleMac.isDefault()){
			onStatusChanged(AppBase.getCallbacks().getState());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		AppBase.getDataStore().removeListener(this);
		AppBase.getSettingsStore().removeListener(this);
		AppBase.getCallbacks().removeListener(this);
	}

	@Override
	public void onOnlineStatusChanged(int type, boolean hidePids) {

		// Stored before the switch, so onClick also sees codes that update no views.
		lastStatusCode = type;
		switch(type){
		// Code -1 shows connecting when an active status was seen earlier, otherwise unavailable
		// with the settings button.
		case -1:
			// keeps the previous active flag
			if (hasActiveStatus) {
				busyBar.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.GONE);
				detailText.setText(StringIds.onlineConnecting);
				motorImage.setImageResource(DrawableIds.onlineOff);
				hintText.setVisibility(View.GONE);
			} else {
				detailText.setText(StringIds.onlineUnavailable);
				motorImage.setImageResource(DrawableIds.onlineOff);
				settingsButton.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.GONE);
				busyBar.setVisibility(View.GONE);
			}
			break;
		case 0:
			hasActiveStatus = true;
			settingsButton.setVisibility(View.GONE);
			busyBar.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			String connectedText = getString(StringIds.onlineConnected);
			// Shows the connected string without its last character.
			detailText.setText(connectedText.substring(0,connectedText.length()-1));
			motorImage.setImageResource(DrawableIds.onlineOk);
			break;
		case 2:
		case 4:
			hasActiveStatus = true;
			detailText.setText(StringIds.onlineUnavailable);
			motorImage.setImageResource(DrawableIds.onlineOff);
			settingsButton.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.GONE);
			busyBar.setVisibility(View.GONE);
			break;
		case 1:
			hasActiveStatus = true;
			busyBar.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.GONE);
			detailText.setText(StringIds.onlineConnecting);
			motorImage.setImageResource(DrawableIds.onlineOff);
			hintText.setVisibility(View.GONE);
			break;
		// Codes 5 to 8 change only the detail text and flag; images and bars keep their previous
		// state.
		case 5:
			hasActiveStatus = true;
			detailText.setText(StringIds.powerLow);
			break;
		case 6:
			hasActiveStatus = true;
			detailText.setText(StringIds.powerCharging);
			break;
		case 7:
			hasActiveStatus = true;
			detailText.setText(StringIds.obdBusy);
			break;
		case 9:
			// Clearing the flag means a later -1 shows unavailable and a detail tap offers the
			// roaming dialog.
			hasActiveStatus = false;
			detailText.setText(StringIds.obdNoConnection);
			motorImage.setImageResource(DrawableIds.onlineOff);
			busyBar.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			break;
		case 10:
			hasActiveStatus = false;
			detailText.setText(StringIds.obdNoDtc);
			motorImage.setImageResource(DrawableIds.onlineOff);
			busyBar.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			hintText.setVisibility(View.GONE);
			break;
		case 3:
			hasActiveStatus = true;
			detailText.setText(StringIds.onlineReset);
			motorImage.setImageResource(DrawableIds.onlineReset);
			settingsButton.setVisibility(View.GONE);
			busyBar.setVisibility(View.GONE);
			hintText.setVisibility(View.VISIBLE);
			break;
		case 8:
			hasActiveStatus = true;
			detailText.setText(StringIds.busy);
			break;
		default:
			break;
		}
	}

}
