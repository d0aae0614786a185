/*
 * Runs the gauge screen. onCreate registers a screen on/off receiver, initialises AppState and a
 * touch listener, and in the locked license state schedules a delayed message on a HideHandler.
 * onResume shows a black loading layout with a progress bar and starts LoadSkinTask;
 * onStoppedLoading then hands StopLoadingRunnable to the UI thread. hitTest turns touch positions
 * into region codes and AppState press flags, and loadPreferences copies stored settings into the
 * controller and AppState. onPause pauses glsView, stops the controller and unloads the skin;
 * onDestroy releases the views and unregisters the receiver.
 */
package com.valdatia.zeiger.gd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.LicenseStatus;
import com.valdatia.commons.menu.MenuActivity;
import com.valdatia.zeiger.AppState;
import com.valdatia.zeiger.GLSView;
import com.valdatia.zeiger.LayoutIds;
import com.valdatia.zeiger.OnStoppedLoadingListener;
import com.valdatia.zeiger.R_id;
import com.valdatia.zeiger.R_string;
import com.valdatia.zeiger.R_xml;
import com.valdatia.zeiger.SkinManager;

public class GDriveNew extends Activity implements OnStoppedLoadingListener {

	/**
	 * The application context is set in onResume and cleared in onDestroy, so it can be read
	 * without an activity reference.
	 */
	public static Context appContext;

	Controller controller;

	//USER
	GLSView glsView;
	FrameLayout frameLayout;
	SharedPreferences prefs;
	
	View.OnTouchListener touchListener;

	//TEST
	int streamVolume;
	AudioManager audioManager;

	//BERECHNUNGEN
	SensorHelper sensorHelper;

	//ALLg
	Handler handler;
	private BroadcastReceiver screenReceiver;
	boolean sensorActive=true;
	boolean beepEnabled=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Media Lautstaerken-Regler ueber Menuetasten aktiviert
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registered in onCreate and unregistered in onDestroy, so registration and removal stay
		// paired across the lifecycle.
		screenReceiver = new ScreenReceiver(this);

		//Handler einrichten
		if(AppHelper.getLicenseStatus()==LicenseStatus.LOCKED){
			handler = new HideHandler(this);
			// Message 0 arrives 10000 ms later; onPause removes it only when the activity is
			// finishing.
			handler.sendEmptyMessageDelayed(0, 10000);//nach 10sec
		}

		IntentFilter screeni = new IntentFilter();
		screeni.addAction("android.intent.action.SCREEN_OFF");
		screeni.addAction("android.intent.action.SCREEN_ON");
		registerReceiver(screenReceiver, screeni);

		AppState.init();

		touchListener = new TouchListener(this);
	}

	@Override
	public void onLowMemory() {
		// Low memory ends the activity instead of trimming its state.
		this.finish();
		super.onLowMemory();
	}

	///HILFSMETHODEN
	/** setzt den Sensorstatus */
	final void setSensorActive(boolean b){
		// The state is recorded twice: as the AppState code and in sensorActive.
		if(b)
			AppState.sensorState=88;
		else
			AppState.sensorState=89;

		sensorActive = b;
	}

	///SET UP
	final void initGlsView(){
		// The view must exist in the current content layout, and this activity is registered as
		// its stopped-loading listener.
		glsView = (GLSView) findViewById(R_id.zeigerrechtsbg);
		glsView.setLinks(false);
		glsView.setOnStoppedLoadingListener(this);

		glsView.setArcOptionsLeft(-20f,200f, 0f, 0.77d, 0.87d, true, 12f, 8, 0, 0f, 1.2f);
		glsView.setArcOptionsRight(-20f,200f, 270f, 0.77d, 0.87d, true, 12f, 8, 90f, 0f, 12f);
	}

	///TOUCH
	final int hitTest(MotionEvent event){

		// Regions are fractions of the layout height, with right-side regions shifted by delta =
		// width − height. Tests run in order and a later match overwrites an earlier one; 100
		// means no region matched. Example for 800×480: a touch at (80, 460) has y > 432 and x <
		// 96, so check becomes 4, and the image-left test is skipped because check is 4.
		int check=100;
		int x = (int) event.getX();
		int y = (int) event.getY();

		int delta = frameLayout.getWidth()-frameLayout.getHeight();

		if(y>0.90*frameLayout.getHeight() && x<0.20f*frameLayout.getHeight()){
			check = 4;//INFO
			AppState.infoPressed = true;
		}

		if(y>0.85*frameLayout.getHeight() && x>delta+0.70f*frameLayout.getHeight()){
			check = 5;//CONFIG
			AppState.configPressed = true;
		}

		if (x>0.20f*frameLayout.getHeight()&& x<0.80f*frameLayout.getHeight() && y>0.30f*frameLayout.getHeight() && y<0.54f*frameLayout.getHeight())
			check=6;//LEFT

		if (x>delta+0.20f*frameLayout.getHeight()&& x<delta+0.80f*frameLayout.getHeight() && y>0.30f*frameLayout.getHeight() && y<0.54f*frameLayout.getHeight())
			check=7;//RIGHT


		// The middle region only counts when the finger is released.
		if (x > frameLayout.getHeight()/4f && x < frameLayout.getHeight()*3f/4f && y > frameLayout.getHeight()*0.6f && y < frameLayout.getHeight()*0.83 && event.getAction() == MotionEvent.ACTION_UP) 
			check=0;// MIDDLE

		if (x > 0.15f*frameLayout.getHeight() && x < 0.5f*frameLayout.getHeight() && y > 0.84*frameLayout.getHeight()&&check!=4) {//IMAGE_LEFT
			check=2;
			if(!AppState.leftPressed)
				AppState.leftPressed=true;
		}
		if (x > 0.5f*frameLayout.getHeight() && x < frameLayout.getHeight() && y > 0.84*frameLayout.getHeight()&&check!=4) {//IMAGE_RIGHT
			check=3;
			if(!AppState.rightPressed)
				AppState.rightPressed=true;
		}
		// A release clears all press flags. A release on the left image area also zeroes both
		// values and restarts rendering.
		if(event.getAction() == MotionEvent.ACTION_UP){
			if(check==2) {
				AppState.valueLeft = "0.0";
				AppState.valueRight = "0.0";
				if(glsView!=null)
					glsView.startRendering();
			}

			AppState.configPressed = false;
			AppState.infoPressed = false;
			AppState.rightPressed = false;
			AppState.leftPressed = false;
		}
		return check;
	}

	//PREFS
	/**
	 * Aus den Preferences auslesen, ob die in den Optionen eingestellte Einheit gilt
	 */
	public final void loadPreferences(){
		// All edits collect in one editor and are committed at the end, and also in the catch
		// block if a read fails.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor e = preferences.edit();

		try{

			AppState.speechEnabled=preferences.getBoolean("pref_global_sprache_checkbox", true);

			controller.setPopupEnabled(preferences.getBoolean("pref_gd_u2einst_PopupEin",false));

			// Stored codes 18, 19, 20 and 21 map to display durations 5, 10, -1 and 1; any other
			// code leaves the duration unchanged.
			switch (preferences.getInt("pref_gd_options_AnzeigedauerMax", 21)) {
			case 18:
				AppState.displayDuration=5;
				break;
			case 19:
				AppState.displayDuration=10;
				break;
			case 20:
				AppState.displayDuration=-1;
				break;
			case 21:
				AppState.displayDuration=1;
				break;
			}

			// Only the values 3 and 4 change the unit, and each writes its value back so the key
			// exists after commit. Any other value leaves both the controller and AppState as they
			// were.
			int qb=preferences.getInt("pref_Querbeschleunigung", 4);
			if(qb==4){
				controller.setUnit(1, 1);
				AppState.primaryUnit=1;
				e.putInt("pref_Querbeschleunigung",4);

			}else if(qb==3){
				controller.setUnit(2, 1);
				AppState.primaryUnit=2;
				e.putInt("pref_Querbeschleunigung",3);

			}

			int lb=preferences.getInt("pref_Laengsbeschleunigung", 3);
			if(lb==4){
				controller.setUnit(1, 2);
				AppState.secondaryUnit=1;
				e.putInt("pref_Laengsbeschleunigung",4);

			}else if(lb==3){
				controller.setUnit(2, 2);
				AppState.secondaryUnit=2;
				e.putInt("pref_Laengsbeschleunigung",3);

			}

			// The axes are refreshed only after both units are set.
			controller.refreshAxis(2);
			controller.refreshAxis(1);

			controller.setPopupThreshold((float)preferences.getInt("pref_gd_u2einst_PopupSchwelle", 7));
			controller.setPopupEnabled(preferences.getBoolean("pref_gd_u2einst_PopupEin", true));
			AppState.popupEnabled= preferences.getBoolean("pref_gd_u2einst_PopupEin", true);

			beepEnabled=preferences.getBoolean("pref_global_pieptoene_checkbox", true);

			// Sound is on only when speech and beeps are both enabled.
			if(AppState.speechEnabled && beepEnabled)
				controller.setSoundEnabled(true);
			else
				controller.setSoundEnabled(false);

			e.putBoolean("pref_gd_u2einst_PopupEin", preferences.getBoolean("pref_gd_u2einst_PopupEin", true));
			e.putBoolean("pref_global_pieptoene_checkbox", beepEnabled);
			e.putInt("pref_gd_u2einst_PopupSchwelle", preferences.getInt("pref_gd_u2einst_PopupSchwelle", 7));

			if(beepEnabled)
				AppState.beepEnabled = true;
			else
				AppState.beepEnabled = false;

		}catch (Exception ex) {
			e.putString("clicked", getString(R_string.pref_nA));
			e.commit();
		}


		// This runs outside the try, so glsView must already be set by initGlsView.
		glsView.requestRedraw();

		e.putString("clicked", getString(R_string.pref_nA));
		e.commit();
	}


	/**
	 * Setzt das Skin entsprechend xml
	 */
	final void loadSkin(){

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		AppState.skinName=preferences.getString("pref_skin",getString(R_string.pref_skin_default));

		// The skin is reloaded only when none is loaded or the loaded one differs from the
		// preference.
		if(SkinManager.loaded==false || !SkinManager.currentSkin.equals(AppState.skinName)){

			SkinManager.load(this.getApplicationContext());
		}
	}

	

	protected void onResume() {

		// The content view is replaced on every resume, and the skin loads in a task while the
		// progress bar shows.
		setContentView(LayoutIds.zeiger_blackscreen);
		AppState.context=this.getApplicationContext();
		appContext=this.getApplicationContext();
		
		//ProgressBar ein
		((ProgressBar)findViewById(R_id.progressBar)).setVisibility(View.VISIBLE);
		
		LoadSkinTask task = new LoadSkinTask(this); 
		task.execute();
		
		super.onResume();
	}

	/**
	 * Menu zeichnen die Optionen, 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opens MenuActivity instead of a native options menu. When the license is locked nothing
		// opens and false is returned; otherwise menuOpen is set so that back presses are handled.
		boolean erg=false;
		if(AppHelper.getLicenseStatus()!=LicenseStatus.LOCKED){//wenn gelockt, dann kein zugriff
			Intent i = new Intent(getApplicationContext(), MenuActivity.class);
			i.putExtra("prefXml", R_xml.pref_gd_options);
			i.putExtra("info", R_string.info_gdrive);
			i.putExtra("title","Wählen Sie eine Aktion...");	
			
			this.startActivity(i);
			
			menuOpen=true;
			erg=true;
		}
		return erg;
	}


	@Override
	protected void onPause() {

		// The hide message is cancelled only when the activity is finishing, so a plain pause
		// leaves it pending.
		if(isFinishing()){
			if(handler!=null)
				handler.removeMessages(0);
			handler=null;
		}
		
		paused=false;
		AppState.detailShown=false;
		if(glsView!=null)
			glsView.onPause();
		if(controller!=null)
			controller.stop();
		
		//und wieder Startcreen right da
		((LinearLayout)this.findViewById(R_id.startingOverlay)).setVisibility(View.VISIBLE);
		SkinManager.unload();
	
		if(sensorHelper!=null)
			sensorHelper.running=false;

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onDestroy() {
		if(controller!=null)
			controller.release();
		if(glsView!=null){
			glsView.release();
			glsView= null;
		}
		controller=null;
		prefs=null;
		frameLayout=null;
		AppState.callback=null;
		touchListener=null;
		// Unregisters the receiver registered in onCreate; releaseViews then walks the layout
		// after super.onDestroy.
		unregisterReceiver(screenReceiver);
		screenReceiver=null;

		audioManager=null;
		AppState.context=null;
		appContext=null;
		super.onDestroy();
		
		releaseViews(this.findViewById(R_id.gdrivelayout));
	}

	//TEST
	public static void resetFlag(){
		AppState.detailShown=false;
	}

	boolean paused;
	boolean started=false;
	//TOUCH
	boolean menuOpen = false;// Marker, ob Menu offen, oder geschlossen

	@Override
	public void onBackPressed() {

		// Back presses do nothing until the menu has been opened. After that, a press clears a
		// shown detail, or finishes the activity when no detail is shown; handleBack runs in both
		// cases.
		if(menuOpen){

			if(AppState.detailShown==false){
				this.finish();
			}
			else if(AppState.detailShown)
				AppState.detailShown=false;
			AppHelper.handleBack();
		}
	}

	public final void readStreamVolume() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		streamVolume= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Gibt die Hintergruende der Views rekursiv frei und entfernt die Kinder
	 */
	private void releaseViews(View view){
		// Recursion reaches a group's children only when the group itself has a background.
		// Clearing the callback stops the drawable from referring back to the view.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
				if (view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++){
						releaseViews(((ViewGroup)view).getChildAt(i));
					}
					// AdapterView subclasses throw UnsupportedOperationException from
					// removeAllViews, so that case is ignored.
					try{
						((ViewGroup)view).removeAllViews();
					}catch(UnsupportedOperationException unse){
					}
				}
			}
		}
	}
	
	@Override
	public final void onStoppedLoading(){
		// runOnUiThread runs the runnable directly when already on the UI thread and posts it
		// there otherwise.
		runOnUiThread(new StopLoadingRunnable(this));
	}
}
