/*
 * Hosts the drive screen over a map. onCreate registers battery and screen receivers, signs up
 * with StatusManager, and reads the launch intent to either load a stored track through
 * LoadTrackTask or start a live TrackSession with or without video. initDriveComponents then
 * builds the two gauges, the overlay and the DriveScreen around that session, and setSession does
 * the same for a session handed in later. One-shot preference flags are consumed in onResume, and
 * live points are saved on stop, on low storage and on a lost connection. onDestroy removes
 * pending timer messages and unregisters both receivers and the status listener.
 */
package com.valdatia.trackdrive;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.VideoView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.valdatia.commons.ToastPopup;
import com.valdatia.commons.customMenu.CustomMenuActivity;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.status.StatusListener;
import com.valdatia.commons.status.StatusManager;
import com.valdatia.commons.tts.TtSService;
import com.valdatia.trackdrive.archiv.LadeBildschirm;
import com.valdatia.trackdrive.map.ConnectionListener;
import com.valdatia.trackdrive.map.TrackMapView;
import com.valdatia.trackdrive.config.SettingsStore;
import com.valdatia.trackdrive.config.Settings2;
import com.valdatia.trackdrive.loader.LoadTrackTask;
import com.valdatia.trackdrive.track.GaugeView;
import com.valdatia.trackdrive.track.SessionUtil;
import com.valdatia.trackdrive.track.TrackSession;
import com.valdatia.trackdrive.graphics.overlay.OverlayLayer;

import java.io.File;

public class TrackDrive extends MapActivity implements StatusListener,
		ConnectionListener {
	/**
	 * Cleared only in onConnectionLost; while false, onDestroy skips both TtSService stop calls.
	 */
	private boolean speechEnabled = true; // tts enabled

	// filesystem
	final void checkStorage() {
		// Free space is available blocks times block size, divided by 1024 twice. Example: 40960
		// free blocks of 4096 bytes give 167772160 bytes, which is 160 MB and below the 200 MB
		// floor, so the user is warned, live points are saved and no new check is queued. With
		// enough space, or with no mounted storage at all, a new check is queued for 60 seconds
		// later.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			final File pathDir;
			// True selects the app's track folder; otherwise the external storage root is
			// measured.
			if (saveToSdCard) {
				pathDir = new File(AppHelper.getTrackFolder());
			} else {
				pathDir = Environment.getExternalStorageDirectory();
			}

			final StatFs statFs = new StatFs(pathDir.getAbsolutePath());
			final long blockSize = statFs.getBlockSize();
			final long freeAvailable = statFs.getAvailableBlocks() * blockSize;

			final float freeMegabytesAvailable = (float) (freeAvailable / 1024f / 1024f);

			if (freeMegabytesAvailable < 200) {
				ToastPopup.show(this,
						getString(R.string.TD_zuwenig_speicher_fehler));
				// Needs a non-null session, and saves only when it holds more than 5 points.
				saveTrackPoints();
				return;
			}

		}

		// check again in a minute
		timeoutHandler.sendEmptyMessageDelayed(0, 60000);
	}

	/**
	 * Static, so it can be called without an activity instance; it delegates entirely to
	 * AppHelper.reset.
	 */
	public static void clearPending() {
		AppHelper.reset();
	}

	/*
	 * delayed timer messages
	 */
	private Handler timeoutHandler = new TimeoutHandler(this);

	/* graphs for gauges */
 
	public GaugeView gaugeOne; // gauge one
	public GaugeView gaugeTwo; // gauge two
	/**
	 * Null until initDriveComponents runs, which is why onResume, onBackPressed and onKeyDown
	 * check it first.
	 */
	public DriveScreen driveScreen;

	private OverlayLayer overlayLayer;

	private ScreenLock screenLock;

	/* battery stuff */
 
	BroadcastReceiver batteryReceiver = new BatteryReceiver(this);

	/**
	 * Loaded from DRIVEDECK_SAVE_SDCARD, default false, as the last step of onCreate.
	 */
	public boolean saveToSdCard;

	/* listen if the screen goes off */

	private BroadcastReceiver screenReceiver = new ScreenReceiver(this);

	private VideoView videoView;
	/**
	 * Static, so every instance shares it; onDestroy saves it and then sets it to null.
	 */
	public static Settings2 settings;
	private TrackMapView mapView;

	/**
	 * Created in onCreate and released and nulled in onDestroy.
	 */
	public TrackRecorder trackRecorder;

	public SettingsStore settingsStore;
 

	public TD_draw_layer drawLayer; // draw the gauges

	/*
	 * Activity related stuff
	 */
	@Override
	public void onCreate(final Bundle mySavedInstanceState) {
		// Order matters: settings must exist before load and setConnected, and mapView and
		// drawLayer must be bound before the intent branches pass them to initDriveComponents.
		super.onCreate(mySavedInstanceState);

		// some basic setups - first broadcast receiver
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// screen on and off
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
		 * create the modules we need
		 */

		screenLock = new ScreenLock(this, getApplicationContext());

		trackRecorder = new TrackRecorder(this);
		settingsStore = new SettingsStore();
 
		setContentView(R.layout.track_drive);

		// setup overlay
		drawLayer = (TD_draw_layer) findViewById(R.id.td_draw_layer);

		// hide the button bar on the bottom of the screen
		View buttonBar = findViewById(R.id.td_bottom_button_bar);
		buttonBar.setVisibility(View.INVISIBLE);

		settings = new Settings2(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()));

		// map
		mapView = (TrackMapView) findViewById(R.id.mapView); // map, which should
																// stay on
		// background
		drawLayer.setMapView(mapView);

		// Start value for ScreenLock; the video and novideo branches overwrite it with the map's
		// actual zoom.
		ScreenLock.setZoomLevel(17); // zoom level
		// lets check the background image stuff
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setVisibility(View.GONE);

		// prepare the settings
		settings.load();

		// register at StatusManager
		final int status = StatusManager.get(getApplicationContext())
				.register(this);
		// Codes 0 and 3 count as connected, the same as in onConnectionChanged.
		if (status == 0 || status == 3) {

			settings.setConnected(true);
		}

		/**
		 * now see if we got something
		 */

		final Intent intent = getIntent();

		// gotFile, video and novideo are checked in that order and only the first present one is
		// used. An intent with none of them finishes the activity, while a flag that is present
		// but false leaves it open with no session.
		if (intent.hasExtra("gotFile")) {
			final boolean gotTrack = intent.getExtras().getBoolean("gotFile",
					false);

			if (gotTrack) {
				// remove flag to avoid reloading
				intent.removeExtra("gotFile");

				ContentValues vals = intent.getExtras().getParcelable("parcel");
				intent.removeExtra("parcel");

				// This branch creates no session and no drive components here.
				new LoadTrackTask(this, vals).execute();

			}

		} else// incoming intent video?
		if (intent.hasExtra("video")) {
			if (intent.getBooleanExtra("video", false)) {
				// ok, we want to have video
				intent.removeExtra("video");
				// true selects the video session; the novideo branch passes false and is otherwise
				// the same. The first timer message fires after 10 seconds.
				session = new TrackSession(this, true);
				// start the delayed timer
				timeoutHandler.sendEmptyMessageDelayed(0, 10000);

				// auto zoom on start
				if (settings.isAutoZoomOnStart()) {
					mapView.setZoomLevel(18);
				}

				// set the final zoom level
				ScreenLock.setZoomLevel(mapView.getZoomLevel());
				initDriveComponents(mapView, drawLayer, session);
			}
		} else// check if this is "novideo" as intent
		if (intent.hasExtra("novideo")) {
			if (intent.getBooleanExtra("novideo", false)) {

				intent.removeExtra("novideo");
				session = new TrackSession(this, false);
				// start the delayed timer
				timeoutHandler.sendEmptyMessageDelayed(0, 10000);

				// auto zoom on start
				if (settings.isAutoZoomOnStart()) {
					mapView.setZoomLevel(18);
				}

				// set the final zoom level
				ScreenLock.setZoomLevel(mapView.getZoomLevel());
				initDriveComponents(mapView, drawLayer, session);
			}
		} else {
			// hmm I dont know what to do here
			this.finish();
		}

		// where to save tracks
		saveToSdCard = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("DRIVEDECK_SAVE_SDCARD",
				false);
	}

	/**
	 * Runs on every session start and resets the profile preferences each time. A
	 * pref_td_video_skin stored with a non-int type makes getInt throw ClassCastException, so the
	 * key is removed. The three profile keys and pref_td_farbwahl are removed and committed, then
	 * rewritten as 1, 4, 7 and 1. Both gauges share one map and session, and DriveScreen gets the
	 * display size in pixels.
	 */
	private void initDriveComponents(final TrackMapView mapView,
			final TD_draw_layer drawLayer, TrackSession session) {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// now check preferences
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// check skins
		try {
			prefs.getInt("pref_td_video_skin", -1);
		} catch (ClassCastException e) {
			// invalid formate
			editor.remove("pref_td_video_skin");
		}
		// weitere wieder enttfernen
		editor.remove("pref_td_option_Profil_w1");
		editor.remove("pref_td_option_Profil_w2");
		editor.remove("pref_td_option_Profil_w3");
		editor.remove("pref_td_farbwahl");
		editor.commit();
		// default values
		editor.putInt("pref_td_option_Profil_w1", 1);
		editor.putInt("pref_td_option_Profil_w2", 4);
		editor.putInt("pref_td_option_Profil_w3", 7);
		editor.putInt("pref_td_farbwahl", 1);
		editor.apply();
 
		gaugeOne = new GaugeView(mapView, session);
		gaugeTwo = new GaugeView(mapView, session);
		overlayLayer = new OverlayLayer(this);
		driveScreen = new DriveScreen(this, drawLayer, overlayLayer, session,
				gaugeOne, gaugeTwo, mapView, dm.widthPixels, dm.heightPixels,trackRecorder);


	}

	/**
	 * Only stores the intent; extras are parsed in onCreate, so a new intent sent to a running
	 * instance starts no session.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Assigned in the video and novideo branches of onCreate or by setSession; released and nulled
	 * in onDestroy.
	 */
	TrackSession session;

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences mSharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		settingsStore.load(mSharedPref);

		// resume the drive screen
		if (driveScreen != null) {
			driveScreen.onResume();
		}
		if (session != null) {
			session.refresh();
		}

		// track_speichern chooses the recording action. A loaded track resumes. A live session
		// with fewer than 5 points starts recording, so 3 points start it and 12 stop it. This
		// branch needs a non-null session.
		if (mSharedPref.contains("track_speichern")) {
			// start record
			if (session.loadedTrack) {
				trackRecorder.resumeRecording(this);
			} else {
				if (session.getPointCount() < 5) {
					trackRecorder.startRecording(this);

				} else {
					trackRecorder.stopRecording(this);
				}
			}
		}
		// SET GPS OFFSET
		if (mSharedPref.contains("gpsoffset")) {
			// gpsoffset applies a fixed offset of 9 and needs driveScreen to exist.
			driveScreen.applyOffset(9);

		}

		// Both flags are removed so each takes effect on one resume only, and clicked is reset to
		// the pref_nA string.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.remove("gpsoffset");
		editor.remove("track_speichern");
		editor.putString("clicked", getString(R.string.pref_nA));
		editor.commit();
		AppHelper.instance.flush();
		refreshViews();
	}

	@Override
	protected void onPause() {
		super.onPause();

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// When the pause comes from the screen turning off during a live session, the stop-time
		// save runs now rather than waiting for onStop.
		if (!powerManager.isScreenOn()) {
			/*
			 * the screen is off
			 */
			if (session != null && !session.loadedTrack && session.live != null) {
				onStop();
			}
		}
	}

 
	@Override
	protected void onStop() {

		// A loaded track only stops its recorder; a live session saves its points, subject to the
		// more-than-5 rule.
		if (session != null) {
			if (session.loadedTrack) {
				session.recorder.stop();
			} else if (session.live != null) {
				saveTrackPoints();
			}
		}

		super.onStop();
	}

	final public void leaveTrack() {
		// A loaded track returns to LadeBildschirm with SINGLE_TOP, reusing it if it is already on
		// top. A live session closes and clears session.live. Either way the activity finishes,
		// and session must be non-null.
		if (session.loadedTrack) {

			final Intent i = new Intent(getApplicationContext(),
					LadeBildschirm.class)
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		} else if (session.live != null) {
			session.live.close();
			session.live = null;
		}

		this.finish();
	}

	/**
	 * the user has left the session for good, release everything
	 */
	@Override
	protected void onDestroy() {
		// Undoes what onCreate registered: pending timer messages with what 0, the StatusManager
		// listener and both receivers.
		timeoutHandler.removeMessages(0);
		StatusManager.unregister(this);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(screenReceiver);

		// Saved before the static reference is cleared below.
		settings.save();

		// destroy videoView
		videoView = null;
		settings = null;

		trackRecorder.release();
		trackRecorder = null;
		// Speech is asked to stop before the session is released and stopped at once afterwards.
		if (speechEnabled) {
			if (TtSService.getInstance() != null) {
				// normal stop speech engine
				TtSService.getInstance().requestStop();
			}
		}

		if (session != null) {
			session.release();
			session = null;
		}

		if (speechEnabled) {
			if (TtSService.getInstance() != null) {
				// normal stop speech engine
				TtSService.getInstance().stopNow();
			}
		}

		mapView = null;
		drawLayer = null;
		ScreenLock.release();
		screenLock = null;
		SessionUtil.release();

		// May still be null if the activity finished without starting a session.
		if (driveScreen != null) {
			driveScreen.onDestroy();
		}

		try {
			super.onDestroy();
		} catch (Exception e) {
		}
	}

	/**
	 * Recenters the map only when DriveScreen flag 2 is set. With auto zoom on, the zoom moves at
	 * most one level per call: level 16 zooms in below speed 150, level 17 zooms in below 70 and
	 * out above 160, and level 18 zooms out above 80. Example: at speed 100, level 16 moves to 17
	 * and then stays, since 100 is between 70 and 160. Levels outside 16 to 18 are left alone.
	 */
	final public void adjustZoom(final GeoPoint pos, final float speed) {
		if (DriveScreen.checkFlag(2)) { // display flag
			if (pos != null) {
				if (mapView != null) {
					// set center
					mapView.setCenter(pos);
					// wenn auto zoom
					if (settings.isAutoZoom()) {
						// je nach speed verschieden
						final int myzoom = mapView.getZoomLevel();
						switch (myzoom) {
						case 16:
							// if we're slow -> zoom in by one
							if (speed < 150) {
								mapView.setZoomLevel(myzoom + 1);
							}
							break;
						case 17:
							// if we're slow -> zoom in by one
							if (speed < 70) {
								mapView.setZoomLevel(myzoom + 1);
							} else if (speed > 160) {
								// if too fast, zoom out
								mapView.setZoomLevel(myzoom - 1);
							}
							break;
						case 18:
							// if to fast -> go zoom out
							if (speed > 80) {
								mapView.setZoomLevel(myzoom - 1);
							}
							break;
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// we don't route
		return false;
	}

	/**
	 * Needs drawLayer and mapView, which onDestroy sets to null.
	 */
	public final void refreshViews() {
 		drawLayer.postInvalidate();
		mapView.invalidate();
	}


	/**
	 * Sets up a session that arrives after onCreate. It builds the drive components, reloads
	 * settings and centers the map on points[0], so the session needs at least one point.
	 */
	public final void setSession(TrackSession session) {
		this.session = session;
		initDriveComponents(mapView, drawLayer, session);
		settingsStore.load(PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()));
		
		session.refresh();
		mapView.setCenter(session.points[0]); // set first position
		mapView.invalidate();
		drawLayer.invalidate();

	}

	public final void saveTrackPoints() {
		// Only 6 or more points are written; a session with 5 or fewer is not saved.
		if (session.getPointCount() > 5) {
			session.save(mapView);
		}
	}

 
	/**
	 * Opens CustomMenuActivity with the loaded-track or live options, depending on the session.
	 * Returning false keeps the system menu from showing, and with no session nothing opens.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(session != null) {
            if(session.loadedTrack) { CustomMenuActivity.launch(this,R.xml.pref_td_options_loaded_track); }
            else { CustomMenuActivity.launch(this, R.xml.pref_td_options_live);
        }
        }
        return false;
    }



	/**
	 * super is never called, so Back is handled only by driveScreen and does nothing without one.
	 */
	@Override
	public void onBackPressed() {
		if (driveScreen != null) {
			driveScreen
			.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Volume keys are consumed while a drive screen exists and does not allow exit, so the
		// volume changes only otherwise.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (driveScreen == null || driveScreen.isExitAllowed()) {
				//we allow to exit
				return super.onKeyDown(keyCode, event);
			}
			
			//we handled the event
			return true;
		}	else {
			return super.onKeyDown(keyCode, event);
		} 
		
	}

	/**
	 * States -1, 2 and 4 set the link down, and 0, 3 and 5 to 8 set it up; any other state changes
	 * nothing and skips the redraw.
	 */
	@Override
	public final void onConnectionChanged(final int newState) {
		switch (newState) {
		case -1:
		case 2:
		case 4:
			settings.setConnected(false);
			refreshViews();
			break;

		case 0:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
			settings.setConnected(true);
			refreshViews();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns 0 without a session, otherwise gaugeOne's value.
	 */
	@Override
	public final int getCurrentValue() {
		int val = 0;
		if (session != null) {
			final GaugeView gauge = this.gaugeOne;
			val = gauge.getValue();
		}

		return val;
	}

	/**
	 * gaugeOne takes any value, but only a positive one is added to the timeline; the views redraw
	 * even without a session.
	 */
	@Override
	public final void setOffset(final int val) {
		if (session != null) {
			gaugeOne.setValue(val);
			if (val > 0) {
				session.timeline.addOffset(val);
			}
		}

		refreshViews();
	}

	/**
	 * Acts only when the session reports connectionLost. Speech is then disabled, the user is
	 * told, and live points are saved; session must be non-null.
	 */
	public final void onConnectionLost() {
		
		if (session.connectionLost) {
			speechEnabled = false;
			ToastPopup.show(this,
					getString(R.string.verbindung_zum_fahrzeug_verloren));
			saveTrackPoints();

		}

	}

}
