/*
 * Welcome screen whose menu panel starts a recording without video, a recording with video, or
 * opens the track archive. Both start paths require more than 200 MB free and an enabled GPS
 * provider. They then hand an intent for TrackDriveV2, carrying a novideo or video extra, to the
 * ConnectionController from AppBase, which launches it. The archive path first installs the demo
 * database in the background when needed. onResume shows a pending autosave message stored in
 * preferences and clears it.
 */
package com.valdatia.trackdrive;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import obd.connection.ConnectionController;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import app.ui.CustomDialog;
import app.ui.PopupQueue;
import app.ui.ThemedProgressDialog;
import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.trackdrive.archiv.LadeBildschirm;
import com.valdatia.trackdrive.m.DemoDatabaseInstaller;

public class TrackDriveWelcomeScreen
		extends BaseActivity
		implements TDMenuPanel.MenuListener
{
	private PopupQueue notifier;
	private TDMenuPanel menuPanel;
	/**
	 * Set in onCreate from the camera system feature; startWithVideo refuses to start without it.
	 */
	private boolean cameraAvailable=false;

	private void showGpsDialog()
	{
		CustomDialog.DialogBuilder builder=new CustomDialog.DialogBuilder(this);

		builder.setTitleText(getString(StringRes.gps_disabled_title));
		builder.setMessageText(getString(StringRes.gps_disabled_message));
		builder.setPositiveButtonText(getString(StringRes.open_settings),new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(
					DialogInterface dialog,
					int which)
			{
				dialog.dismiss();
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		builder.setNegativeButtonText(getString(StringRes.cancel),new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(
					DialogInterface dialog,
					int which)
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private boolean hasFreeSpace(
			int mb)
	{
		// Shared external storage counts as no free space.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) return false;

		// The driveSaveSdcard preference picks which free-space figure is used; the test is
		// strict, so exactly 200 MB available with mb 200 returns false.
		long mbAvail=Prefs.GeneralPrefs.driveSaveSdcard.get() ? StorageManager.getDriveFreeSpace() : StorageManager
				.getSdFreeSpace();
		return mbAvail>mb;
	}

	private void importArchive()
	{
		clearState();
		// When an install is needed, the installer runs off the UI thread behind a non-cancelable
		// progress dialog, and the archive opens only in onPostExecute once it is done.
		if (DemoDatabaseInstaller.needsInstall())
		{
			new AsyncTask<Void,Void,Void>()
			{
				ProgressDialog progressDialog;

				@Override
				protected Void doInBackground(
						Void... params)
				{
					new DemoDatabaseInstaller(getApplicationContext()).installIfNeeded();
					return null;
				}

				@Override
				protected void onPostExecute(
						Void result)
				{
					progressDialog.dismiss();
					startActivity(new Intent(TrackDriveWelcomeScreen.this,LadeBildschirm.class)
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute()
				{
					progressDialog=new ThemedProgressDialog(TrackDriveWelcomeScreen.this);
					progressDialog.setTitle(StringRes.installing_demo);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					// Styles the dialog's message and title views, looked up by platform ids,
					// after show() has created them.
					ViewUtils.styleRegularText(progressDialog.findViewById(android.R.id.message),0.05f);
					ViewUtils.styleRegularText(progressDialog.findViewById(getResources().getIdentifier("alertTitle","id",
							"android")),0.05f);
					super.onPreExecute();
				}

			}.execute();
		}
		else
			startActivity(new Intent(this,LadeBildschirm.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	/**
	 * Same checks as startWithVideo minus the camera test; the novideo extra makes TrackDriveV2
	 * start a session without video.
	 */
	private void startWithoutVideo()
	{
		if (!hasFreeSpace(200))
		{
			notifier.showMessage(getString(StringRes.insufficient_storage));
		}
		else
		{
			LocationManager manager=(LocationManager)getSystemService(LOCATION_SERVICE);
			// With GPS disabled, the dialog offering location settings opens instead of a session.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				this.showGpsDialog();
			}
			else
			{
				ConnectionController callbacks=AppBase.getCallbacks();
				// If AppBase has no callbacks nothing is launched, but the click sound still
				// plays.
				if (callbacks!=null)
					callbacks.onActivityResult(
							new Intent(this,TrackDriveV2.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
									.putExtra("novideo",true),this);
				clearState();
			}
		}
	}

	/**
	 * Only plays the click sound.
	 */
	void clearState()
	{
		Analytics.playClick();
	}

	public void startWithVideo()
	{
		// Checks run in order: camera, free space, then GPS; only the first one that fails is
		// reported.
		if (!cameraAvailable)
			DialogUtils.showShortToast(getApplicationContext(),
					getString(com.valdatia.trackdrive.StringRes.no_camera));

		else if (!hasFreeSpace(200))
		{
			notifier.showMessage(getString(StringRes.insufficient_storage));
		}
		else
		{
			LocationManager manager=(LocationManager)getSystemService(LOCATION_SERVICE);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				this.showGpsDialog();
			}
			else
			{
				ConnectionController callbacks=AppBase.getCallbacks();
				if (callbacks!=null)
					callbacks.onActivityResult(
							new Intent(this,TrackDriveV2.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
									.putExtra("video",true),this);

				clearState();
			}
		}
	}

	@Override
	public void onMenuButton(
			int id)
	{
		// No menu action runs unless external storage is mounted; ids other than 0, 1 and 2 are
		// ignored.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			DialogUtils.showShortToastRes(this,StringRes.storage_unavailable);
			return;
		}

		switch (id)
		{
			case 0:
				startWithoutVideo();
				break;
			case 1:
				startWithVideo();
				break;
			case 2:
				importArchive();
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		clearState();
		this.finish();
	}

	@Override
	protected void onCreate(
			Bundle icicle)
	{
		super.onCreate(icicle);
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(IdRes.welcome_screen);
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			cameraAvailable=true;
			// camera exists
		}
		notifier=new PopupQueue(getApplicationContext(),findViewById(ViewIds.popup_container));

		menuPanel=(TDMenuPanel)findViewById(ViewIds.menu_panel);
		menuPanel.setListener(this);

		((Button)findViewById(ViewIds.button_title)).setText("");

		// The three start buttons are hidden because the menu panel drives these actions, but they
		// are still styled.
		Button buttonSimple=(Button)findViewById(ViewIds.button_simple);
		buttonSimple.setVisibility(View.GONE);
		ViewUtils.styleRegularText(buttonSimple,0.064f);
		Button buttonVideo=(Button)findViewById(ViewIds.button_video);
		buttonVideo.setVisibility(View.GONE);
		ViewUtils.styleRegularText(buttonVideo,0.064f);
		Button buttonImport=(Button)findViewById(ViewIds.button_import);
		buttonImport.setVisibility(View.GONE);
		ViewUtils.styleRegularText(buttonImport,0.064f);

		TextView caption=(TextView)findViewById(com.valdatia.trackdrive.ViewIds.caption);
		ViewUtils.styleCaption(caption);
		caption.setText(StringRes.welcome_caption);

		((ImageButton)findViewById(ViewIds.button_menu)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(
					View v)
			{
				// Opens the welcome menu through onPrepareOptionsMenu, which starts
				// CustomMenuActivity and returns false so no system menu appears.
				onPrepareOptionsMenu(null);
			}
		});

		((ImageButton)findViewById(ViewIds.button_close)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(
					View v)
			{
				finish();
				clearState();
			}

		});
	}

	@Override
	protected void onDestroy()
	{
		// Releases the panel and drops the reference before super.onDestroy.
		menuPanel.release();
		menuPanel=null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Dismisses any queued popup messages when the screen is paused.
		if (notifier!=null) notifier.dismissAll();

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(
			Menu menu)
	{
		int mode=RunData.menu_welcome;
		CustomMenuActivity.start(this,mode);

		Analytics.playClick();

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The status text is refreshed on every resume.
		menuPanel.updateStatusText();

		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if (prefs.contains("tdautosave"))
		{
			// The autosave text is removed from preferences before the dialog is shown, so it
			// appears only once.
			String text=prefs.getString("tdautosave","");
			prefs.edit().remove("tdautosave").apply();

			CustomDialog.DialogBuilder builder=new CustomDialog.DialogBuilder(this);
			builder.setTitleText(getString(StringRes.track_autosave));
			builder.setMessageText(text);
			builder.create().show();
		}
	}

}
