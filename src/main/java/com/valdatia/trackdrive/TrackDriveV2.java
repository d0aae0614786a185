/*
 * Hosts a drive or playback session: the map view, a draw layer and a video view are found in the
 * layout and handed to a MainController, which the rest of the activity delegates to. onCreate
 * chooses the mode from intent extras. gotFile loads a stored session from a parcel, video or
 * novideo starts a new recording session, and anything else finishes the activity. Lifecycle
 * callbacks are forwarded to the map view, while the controller's current screen decides whether
 * pause, stop and screen-off act on playback or on the live locator. A handler rechecks free
 * storage every minute, and broadcast receivers react to low battery and to the screen turning
 * off.
 */
package com.valdatia.trackdrive;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.VideoView;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.trackdrive.archiv.LadeBildschirm;
import com.valdatia.trackdrive.n.IndexSetter;

import app.car.data.DataStore;
import app.car.logging.Logger;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import app.ui2.BaseActivity;

import java.io.File;

public class TrackDriveV2
		extends BaseActivity
		implements DataStore.OptionListener, IndexSetter
{
	public TD_draw_layer drawLayer;
	public MainController controller;

	private VideoView videoView;

	TDMapView mapView;

	public boolean useCustomStorage;

	private boolean analyticsEnabled=true;

	Handler delayHandler;

	/**
	 * Set from onOptionChanged with the value of whichever option changed, followed by a redraw.
	 */
	public static boolean fullScreen;

	public static boolean firstStart=true;

	/**
	 * Message 0 runs checkStorageSpace, which reposts message 0 itself while space is sufficient,
	 * forming a one-minute polling loop.
	 */
	private Handler storageHandler=new Handler()
	{
		@Override
		public void handleMessage(
				Message msg)
		{
			if (msg.what==0)
				TrackDriveV2.this.checkStorageSpace();

			super.handleMessage(msg);
		}

	};

	BroadcastReceiver batteryReceiver= new BroadcastReceiver()
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			int level=intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
			// EXTRA_LEVEL is -1 when missing, which is excluded; levels 0 to 2 refresh the
			// controller.
			if (level<3&&level!=-1)
			{
				controller.refresh();
			}
		}
	};

	// Spherical Mercator projection, scaled by the earth radius in metres
	public static void toPixel(
			LatLng gp,
			Point p)
	{
		// Latitude goes through ln(tan(pi/4 + lat/2)) and is negated so northward points get
		// smaller y; at latitude 0 tan(pi/4) is 1 and y is 0, and longitude 90 gives x of about
		// 10018754.
		p.y=-(int)(Math.log(Math.tan((Math.PI/4)+0.5*Math.toRadians(gp.latitude))) *  6378137);
		p.x=(int) (Math.toRadians(gp.longitude) * 6378137) ;
	}

	private void registerScreenReceiver()
	{
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver,filter);
	}

	private void unregisterScreenReceiver()
	{
		unregisterReceiver(screenReceiver);
	}

	private BroadcastReceiver screenReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(
				Context context,
				Intent intent)
		{
			// Screen off pauses the player only for stored sessions; turning the screen on does
			// nothing.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				if (controller.getScreen().stored)
					controller.getScreen().player.pause();
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
			}
		}
	};

	@Override
	public void onOptionSelected(
			int optionId)
	{
		// Option 0 opens the session menu through onCreateOptionsMenu; every other id is passed to
		// CustomMenuActivity as its mode.
		if (optionId==0)
			this.onCreateOptionsMenu(null);
		else
			CustomMenuActivity.start(this,optionId);
	}

	public void redraw()
	{
		drawLayer.postInvalidate();
		mapView.invalidate();
	}

	void checkStorageSpace()
	{
		boolean lowSpace=false;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File selected;
			if (useCustomStorage)
			{
				selected=new File(StorageManager.getCurrentDir());
			}
			else
			{
				selected=Environment.getExternalStorageDirectory();
			}

			StatFs stat=new StatFs(selected.getAbsolutePath());
			// Free space in MB is block size times available blocks: 4096-byte blocks are
			// 0.00390625 MB each, so 51200 free blocks make exactly 200 MB, which is not below the
			// limit.
			float blockSizeMB=(float)stat.getBlockSizeLong()/1024/1024;
			float availableBlocks=(float)stat.getAvailableBlocksLong();

			if (blockSizeMB*availableBlocks<200)
			{
				lowSpace=true;
				if (controller.getScreen()!=null) controller.getScreen().showMessage(getString(StringRes.low_storage));
			}
		}

		// Once low space is reported the check is not reposted, so the warning appears once; if
		// storage is not mounted the check simply repeats after 60 seconds.
		if (!lowSpace)
		{
			storageHandler.sendEmptyMessageDelayed(0,60000);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (controller!=null) controller.onBack();
	}

	@Override
	protected void onCreate(
			Bundle icicle)
	{
		super.onCreate(icicle);

		registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerScreenReceiver();

		new DisplayStyles(this,getApplicationContext());

		Prefs.GeneralPrefs.beepCheckbox.set(false);

		setContentView(IdRes.trackdrive_main);
		drawLayer=(TD_draw_layer)this.findViewById(ViewIds.draw_layer);

		this.findViewById(ViewIds.overlay).setVisibility(View.INVISIBLE);
		mapView=(TDMapView)this.findViewById(ViewIds.map_view);
		mapView.onCreate(icicle);
		videoView=(VideoView)this.findViewById(ViewIds.video_view);
		videoView.setVisibility(View.GONE);

		AppBase.getDataStore().register(this);

		useCustomStorage=Prefs.GeneralPrefs.driveSaveSdcard.get();

		// initializing farbwahl to value 1
		Prefs.TdPrefs.farbwahl.set(1);

		Intent intent=this.getIntent();

		// Each mode extra is removed after it is read, so a later read of this intent no longer
		// sees it.
		if (intent.hasExtra("gotFile"))
		{
			if (intent.getExtras().getBoolean("gotFile",false))
			{
				intent.removeExtra("gotFile");
				ContentValues cv=intent.getExtras().getParcelable("parcel");
				intent.removeExtra("parcel");
				controller=new MainController(this,drawLayer,mapView,videoView);
				controller.loadSession(cv);
			}
			else
			{
				finish();
			}
		}
		else if (intent.hasExtra("video"))
		{
			if (!intent.getBooleanExtra("video",false))
			{
				finish();
				return;
			}
			intent.removeExtra("video");
			// The first storage check runs 10 seconds after a new session starts.
			storageHandler.sendEmptyMessageDelayed(0,10000);

			// Debug mode is switched back off in onPause when the activity finishes.
			AppBase.setDebugMode(true);

			// Video mode hides the map before the controller is built; createSession gets true as
			// its first argument here and false in the novideo branch.
			mapView.hide();
			controller=new MainController(this,drawLayer,mapView,videoView);
			controller.createSession(true,false);

			// With the elm preference set and no prem extra, a hint is shown on the session screen
			// after 60 seconds; onPause removes the pending message if the activity finishes
			// first.
			if (Prefs.GeneralPrefs.elm.get())
			{
				if (!getIntent().getBooleanExtra("prem",false))
				{
					delayHandler=(new Handler()
					{
						@Override
						public void handleMessage(
								Message msg)
						{
							if (controller.getScreen()!=null) controller.getScreen().showMessage(getString(
									StringRes.premium_hint));
						}
					});
					delayHandler.sendEmptyMessageDelayed(0,60000);
				}
			}

		}
		else if (intent.hasExtra("novideo"))
		{
			if (!intent.getBooleanExtra("novideo",false))
			{
				finish();
				return;
			}
			intent.removeExtra("novideo");
			storageHandler.sendEmptyMessageDelayed(0,10000);

			AppBase.setDebugMode(true);

			controller=new MainController(this,drawLayer,mapView,videoView);
			controller.createSession(false,false);

			if (Prefs.GeneralPrefs.elm.get())
			{
				if (!getIntent().getBooleanExtra("prem",false))
				{
					delayHandler=(new Handler()
					{
						@Override
						public void handleMessage(
								Message msg)
						{
							if (controller.getScreen()!=null) controller.getScreen().showMessage(getString(
									StringRes.premium_hint));
						}
					});
					delayHandler.sendEmptyMessageDelayed(0,60000);
				}
			}
		}
		else
		{
			finish();
		}
	}

	// When options button is clicked
	@Override
	public boolean onCreateOptionsMenu(
			Menu menu)
	{
		if (controller.getScreen()==null) return false;

		// Opens the custom menu in playback or drive mode depending on whether the session is
		// stored, and returns false so no system options menu is shown.
		int mode=controller.getScreen().stored ? RunData.menu_playback : RunData.menu_drive;
		CustomMenuActivity.start(this,mode);

		return false;
	}

	@Override
	protected void onDestroy()
	{
		mapView.onDestroy();

		// Cancels the pending storage check so the handler does not call back into a destroyed
		// activity.
		storageHandler.removeMessages(0);

		AppBase.getDataStore().unregister(this);
		unregisterReceiver(batteryReceiver);
		unregisterScreenReceiver();

		videoView=null;

		// The logger is stopped before the screen is released and closed after it.
		if (analyticsEnabled) Logger.stop();
		if (controller!=null&&controller.getScreen()!=null) controller.getScreen().release();

		if (analyticsEnabled) Logger.close();
		mapView=null;
		drawLayer=null;
		if (controller!=null) controller.onPause(this);

		try
		{
			super.onDestroy();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public boolean onKeyDown(
			int keyCode,
			KeyEvent event)
	{
		if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_VOLUME_UP)
		{
			// Volume keys are swallowed while isKeyConsumed returns false, so the system volume
			// does not change; otherwise they go to the default handling.
			if (!controller.isKeyConsumed()) return true;
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onNewIntent(
			Intent intent)
	{
		super.onNewIntent(intent);
		this.setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		mapView.onPause();

		// On finish, a stored session opens the archive screen next, while a live session stops
		// and drops its locator.
		if (this.isFinishing())
		{
			if (controller.getScreen().stored)
				startActivity(new Intent(getApplicationContext(),LadeBildschirm.class)
						.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			else if (controller.getScreen().locator!=null)
			{
				controller.getScreen().locator.stop();
				controller.getScreen().locator=null;
			}
			if (delayHandler!=null) delayHandler.removeMessages(0);
		}

		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// With the screen off, a live session that still has a locator runs onStop directly, which
		// also stops the map view.
		if (!pm.isScreenOn())
		{
			if (!(controller.getScreen()==null)&&!controller.getScreen().stored&&
					controller.getScreen().locator!=null) onStop();
		}

		if (this.isFinishing()) AppBase.setDebugMode(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mapView.onResume();

		if (controller!=null) controller.stopAnalyzer();

		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// track_speichern and gpsoffset are one-shot flags read from default preferences and
		// removed below, so each triggers its action once each time it is set.
		if (preferences.contains("track_speichern"))
		{
			controller.refresh();
		}

		if (preferences.contains("gpsoffset"))
		{
			controller.onModeChange(9);
		}

		SharedPreferences.Editor edit=preferences.edit();
		edit.remove("gpsoffset");
		edit.remove("track_speichern");
		edit.putString("clicked",getString(StringRes.menu_clicked));
		edit.commit();

		redraw();
	}

	@Override
	protected void onSaveInstanceState(
			Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mapView.onStart();

	}

	@Override
	protected void onStop()
	{
		mapView.onStop();

		if (controller.getScreen()!=null)
		{
			if (controller.getScreen().stored)
			{
				// Playback is stopped for stored sessions; a live session that is not finishing
				// shows the autosave message instead.
				if (controller.getScreen().player!=null) controller.getScreen().player.stopPlayback();
			}
			else
			{
				if (!this.isFinishing()) controller.getScreen().showMessage(getString(StringRes.track_autosave));
			}
		}

		super.onStop();
	}

	@Override
	public void onOptionChanged(
			int option,
			boolean value)
	{
		// Any option change sets fullScreen to its value; the option id is not checked.
		TrackDriveV2.fullScreen=value;
		this.redraw();
	}
}
