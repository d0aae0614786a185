/*
 * Runs a gauge screen that wires a gauge object to the shared connection manager, fills the
 * AppState scale tables from vehicle data and maps touch points to action codes. onResume shows a
 * black layout with a progress bar and starts a SkinLoader. onPause unloads the skin and shows the
 * starting overlay again. applyPreferences picks units and arc scales for both sides of the
 * GLSView from stored codes. onDestroy detaches listeners, closes the connection manager and
 * releases views, and it relaunches the activity when a vehicle data reload asked for it.
 */
package com.valdatia.zeiger.pd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valdatia.commons.MessageBanner;
import com.valdatia.commons.ToastPopup;
import com.valdatia.commons.data.AppEdition;
import com.valdatia.commons.data.TitleSource;
import com.valdatia.commons.data.VehicleData;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.ConnectionManager;
import com.valdatia.commons.main.LicenseStatus;
import com.valdatia.commons.main.TitleListener;
import com.valdatia.commons.menu.MenuActivity;
import com.valdatia.zeiger.AppState;
import com.valdatia.zeiger.GLSView;
import com.valdatia.zeiger.LayoutIds;
import com.valdatia.zeiger.OnStoppedLoadingListener;
import com.valdatia.zeiger.R_id;
import com.valdatia.zeiger.R_string;
import com.valdatia.zeiger.R_xml;
import com.valdatia.zeiger.SkinManager;

//-------------------------------------------------------------------------------------------------------------------------- 
public class PDriveNew extends Activity implements TitleListener, OnStoppedLoadingListener{
	//-------------------------------------- Instanzvariablen --------------------------------------------------------------
	int topValue, secondValue, maxValue, minValue;
	final private int pageIndex=0;
	/**
	 * Passed as the request list to requestValues in onCreate.
	 */
	final private int[] torqueArc={12};
	
	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;
	
	PDriveGauge gauge;
	GLSView glView;
	private BroadcastReceiver screenReceiver;
	Context appContext;
	/**
	 * restartPending is set by onVehicleDataLoaded and read in onDestroy to relaunch this activity
	 * after it finishes.
	 */
	boolean portrait=true, running=false, restartPending=false, optionsVisible=false;

	//-------------------------------------- Instanzvariablen Ende ---------------------------------------------------------
	FrameLayout rootLayout;
	MessageBanner connectionMonitor;
	private BroadcastReceiver secondReceiver;

	View.OnTouchListener touchListener;
	private ConnectionManager connectionManager;
	//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Listens for screen on and off broadcasts; it is unregistered in onDestroy.
		screenReceiver = new ConnectionReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
		
		gauge=new PDriveGauge(getApplicationContext());

		boolean proVersion=(AppHelper.getConfig().getEdition()==AppEdition.PRO) ? true:false; 
		boolean feautureActivated=(!AppHelper.getConfig().getActivation().isActive()) ? false:true;
		boolean connectionValid=(AppHelper.getLicenseStatus()==LicenseStatus.LOCKED) ? false:true;
		// Data is requested only for the PRO edition with an active activation and a license
		// status other than LOCKED. Otherwise the gauge gets no listener and a warning is shown,
		// but the screen still opens.
		boolean everythingOK=proVersion && feautureActivated && connectionValid;

		connectionManager=AppHelper.getConnectionManager();
		if(everythingOK){
			connectionManager.addDataListener(gauge);
			connectionManager.addStatusListener(this);
			connectionManager.requestValues(gauge, torqueArc, null);
		}
		else{
			ToastPopup.showWarning(AppHelper.getContext(), getString(R_string.leistungsberechnung_nicht_moeglich));
		}

		AppState.reset();
		AppState.overlayEnabled=false;
		VehicleData ac = AppHelper.getConfig().getVehicleData();

		// Without vehicle data all four scale values are 0.
		if (ac!=null){
			topValue=ac.getTorqueScale();
			maxValue=ac.getPowerScale();
			secondValue=ac.getTorqueScaleAlt();
			minValue=ac.getPowerScaleAlt();
		}
		else {
			topValue=0;
			maxValue=0;
			minValue=0;
			secondValue=0;
		}

		// Slots without a scale get -1. The left table takes the getPowerScale values and the
		// right table the getTorqueScale values.
		AppState.leftScale[0]=maxValue;
		AppState.leftScale[1]=minValue;
		AppState.leftScale[2]=maxValue;
		AppState.leftScale[3]=-1;
		AppState.leftScale[4]=-1;
		AppState.leftScale[5]=-1;
		AppState.rightScale[0]=topValue;
		AppState.rightScale[1]=secondValue;
		AppState.rightScale[2]=-1;
		AppState.rightScale[3]=-1;
		
		touchListener=new ButtonTouchListener(this); 
	}
	//--------------------------------------------------------------------------------------------------------------------------

	@Override
	public void onLowMemory(){
		// Low memory ends this screen instead of keeping it alive.
		finish();
		super.onLowMemory();
	}

	//--------------------------------------------------------------------------------------------------------------------------
	final void checkConnection(){
		// States 303 and 304 count as connected; any other state shows the no-connection banner.
		switch(connectionManager.getState()){
		case 303:
		case 304:
			break;
		default:		
			connectionMonitor.show(getString(R_string.meldung_no_connection));
			break;
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------

	final void setupGauge(){
		glView =(GLSView) findViewById(R_id.zeigerrechtsbg);
		glView.setLinks(false);
		glView.setOnStoppedLoadingListener(this);
		// The left arc takes maxValue and the right arc topValue as their range, the same choice
		// applyPreferences makes for the default codes.
		glView.setArcOptionsLeft(-20, 200, 0, 0.77, 0.87, false, maxValue, 8, 0, 0.0f, maxValue);
		glView.setArcOptionsRight(0,138, -18, 0.77, 0.87, false, topValue,   5, 38.7f, 0, topValue);
		
	}
	//--------------------------------------------------------------------------------------------------------------------------
	
	final int hitTest(MotionEvent event){
		// 100 is returned when no region matches.
		int action=100;
		int x=(int) event.getX(); 	
		int y=(int) event.getY();
		// All regions are fractions of the root height, and portraitOffset moves the right-hand
		// regions to the right edge. For a 1920 by 1080 root the offset is 840, so the mode region
		// needs x above 1596 and y above 918.
		int portraitOffset=rootLayout.getWidth()-rootLayout.getHeight();

		// The checks run in order and a later match overwrites an earlier one, except that the
		// refresh regions skip points already marked 4. Example on a 1080-high root: x=200, y=1000
		// is tara (x below 216, y above 972), so the first refresh region ignores it.
		if(y>0.9*rootLayout.getHeight() && x<0.2f*rootLayout.getHeight()){
			action=4;
			AppState.taraPressed=true;
		}
		if(y>0.85*rootLayout.getHeight() && x>portraitOffset+0.7f*rootLayout.getHeight()){
			action=5;
			AppState.modePressed=true;
		}
		if(x>0.2f*rootLayout.getHeight() && x<0.8f*rootLayout.getHeight() && y>0.3f*rootLayout.getHeight() && y<0.54f*rootLayout.getHeight() ){
			action=6;			
		}
		if(x>portraitOffset+0.2f*rootLayout.getHeight() && x<portraitOffset+0.8f*rootLayout.getHeight() && y>0.3f*rootLayout.getHeight() && y<0.54f*rootLayout.getHeight()  ){
			action=7;
		}
		// Region 0 counts only on ACTION_UP; for other actions the point keeps whatever the
		// earlier checks set.
		if(x>rootLayout.getHeight()/4f && x<rootLayout.getHeight()*3f/4f && y>rootLayout.getHeight()*0.6f && y<rootLayout.getHeight()*0.83 && event.getAction()==MotionEvent.ACTION_UP){
			action=0;
		}
		if(x>rootLayout.getHeight()*0.15f && x<0.5f*rootLayout.getHeight() && y>0.84*rootLayout.getHeight() && action!=4){
			action=2;
			if(!AppState.refreshPressed){AppState.refreshPressed=true;}
		}
		if(x>rootLayout.getHeight()*0.5f && x<rootLayout.getHeight() && y>0.84*rootLayout.getHeight() && action!=4){
			action=2;
			if(!AppState.refreshPressed){AppState.refreshPressed=true;}
		}
		// Every ACTION_UP clears all pressed flags, whatever was hit. An UP on a refresh region
		// also resets both peak texts and restarts rendering.
		if(event.getAction()==MotionEvent.ACTION_UP){

			if(action==2){
				AppState.leftPeakText="-";
				AppState.rightPeakText="-";
				if(glView!=null){
					glView.startRendering();
				}

			}
			AppState.modePressed=false;
			AppState.taraPressed=false;
			AppState.buttonPressed=false;
			AppState.refreshPressed=false;
		}
		return action;
	}
	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
	}
	//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onPause(){
		// Both running flags are cleared before the GL view pauses, and the starting overlay is
		// made visible again.
		running=false;
		AppState.running=false;
		if(glView!=null){
			glView.onPause();
		}
		if(connectionMonitor!=null){connectionMonitor.hide();}
		LinearLayout l= (LinearLayout) findViewById(R_id.startingOverlay);
		l.setVisibility(View.VISIBLE);
		SkinManager.unload();
		super.onPause();
	}

	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		
		// Listeners are removed before close so the manager no longer calls back into this
		// activity.
		if (gauge!=null){
			connectionManager.removeDataListener(gauge);
			gauge.release();
		}
		connectionManager.removeStatusListener(this);
		connectionManager.close();
		
		if (glView!=null){
			glView.release();
			glView =null;
		}
		
		gauge=null;
		prefs=null;
		prefsEditor=null;
		rootLayout=null;
		AppState.currentView=null;
		connectionManager =null;
		// screenReceiver is unregistered before it is nulled; secondReceiver is unregistered only
		// if it was set.
		unregisterReceiver(screenReceiver);
		touchListener=null;
		screenReceiver=null;
		AppState.appContext=null;
		appContext=null;
		if (secondReceiver!=null){
			unregisterReceiver(secondReceiver);
		}
		
		super.onDestroy();
		// The view tree is released after super.onDestroy. The restart below reuses getIntent, so
		// the new instance starts with the same extras.
		releaseViews(findViewById(R_id.pdrivelayout));

		if (restartPending){
			startActivity(getIntent());
			restartPending=false;
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------
	final void loadSkin(){
		SharedPreferences sPrefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		AppState.skin=sPrefs.getString("pref_skin", getString(R_string.pref_skin_default));
		// The skin is loaded only when none is loaded or when the chosen pref_skin differs from
		// the current one.
		if(!SkinManager.loaded || !SkinManager.currentSkin.equals(AppState.skin)){
			SkinManager.load(getApplicationContext());	
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onResume(){
		AppHelper.restartRequested=false;
		// Every resume rebuilds the content from the black screen layout and starts a SkinLoader
		// while the progress bar shows.
		setContentView(LayoutIds.zeiger_blackscreen);

		AppState.appContext=getApplicationContext();
		appContext=getApplicationContext();
		ProgressBar progressBar=(ProgressBar) findViewById(R_id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		SkinLoader t=new SkinLoader(this);
		t.execute();

		super.onResume();
	}
	//--------------------------------------------------------------------------------------------------------------------------
	//---------------- Menü --------------------------------------------------------------------------------------------------
	
	//Wird erzeugt, wenn der Button menu gedrückt wird. wir müssen selbst entscheiden ob ein Menü erzeugt wirde oder nicht. Wenn ja
	//können wir über einen Android Intent ein Preferenzen anzeigen
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// No menu items are added. Each menu request opens MenuActivity with the option XML, info
		// text and title as extras, and returns true.
		Intent p= new Intent(this.getApplicationContext(), MenuActivity.class);
		p.putExtra("prefXml", R_xml.pref_pd_options);
		p.putExtra("info", R_string.info_pdrive);
		p.putExtra("title", "Wählen Sie eine Aktion...");
		startActivity(p);
		optionsVisible=false;
		return true;
	}
	//--------------------------------------------------------------------------------------------------------------------------
	// Paramterabfrage geladen. Es werden alle Schalter des Menüs wieder richtig gesetzt.	
	
	public final void applyPreferences(){
		SharedPreferences prefsValue = PreferenceManager
				.getDefaultSharedPreferences(this.getBaseContext());
		SharedPreferences.Editor editor = prefsValue.edit();

		try {
			// Stored codes 18 to 21 map to 5, 10, -1 and 1 seconds. A missing key reads as 21,
			// which gives 1 second, and any other code leaves maxDisplaySeconds as it was.
			switch (prefsValue.getInt("pref_pd_options_AnzeigedauerMax", 21)) {
			case 18:
				AppState.maxDisplaySeconds = 5;
				break;
			case 19:
				AppState.maxDisplaySeconds = 10;
				break;
			case 20:
				AppState.maxDisplaySeconds = -1;
				break;
			case 21:
				AppState.maxDisplaySeconds = 1;
				break;
			}

			// Drehmoment
			int drehMoment = prefsValue.getInt("pref_Drehmoment", 10);
			// Each known torque code sets the gauge unit, records it in AppState, rescales the
			// right arc, stops rendering and writes the code back. Code 10 uses topValue and 11
			// uses secondValue; any other code changes nothing.
			if (drehMoment==10){
				gauge.setUnit(3, 2);
				AppState.torqueUnit=3;
				glView.setArcOptionsRight(0, 138, -18, 0.77, 0.87, false, topValue,   5, 38.7f, 0, topValue);
				glView.stopRendering();
				editor.putInt("pref_Drehmoment", 10);
			}else if(drehMoment==11){
				gauge.setUnit(6, 2);
				AppState.torqueUnit=6;
				glView.setArcOptionsRight(0, 138, -18, 0.77, 0.87, false, secondValue,   5, 38.7f, 0, secondValue);
				glView.stopRendering();
				editor.putInt("pref_Drehmoment", 11);
			}

			// Leistung
			int leistung = prefsValue.getInt("pref_Leistung", 5);
			// Power codes 5 and 7 scale the left arc by maxValue and code 6 by minValue, with
			// units 5, 7 and 4.
			if (leistung==5){
				gauge.setUnit(5, 1);
				AppState.powerUnit=5;
				glView.setArcOptionsLeft(-20, 200, 0, 0.77, 0.87, false, maxValue, 8, 0, 0f, maxValue);
				glView.stopRendering();
				editor.putInt("pref_Leistung", 5);
			}else if(leistung==6){
				gauge.setUnit(4, 1);
				AppState.powerUnit=4;
				glView.setArcOptionsLeft(-20, 200, 0, 0.77, 0.87, false, minValue, 8, 0, 0f, minValue);
				glView.stopRendering();
				editor.putInt("pref_Leistung", 6);
			}else if(leistung==7){
				gauge.setUnit(7, 1);
				AppState.powerUnit=7;
				glView.setArcOptionsLeft(-20, 200, 0, 0.77, 0.87, false, maxValue, 8, 0, 0f, maxValue);
				glView.stopRendering();
				editor.putInt("pref_Leistung", 7);
			}

		} catch (Exception e) {
			editor.putString("clicked", getString(R_string.pref_nA));
			editor.commit();
		}

		// This commit also saves the codes written back above.
		glView.requestRedraw();
		editor.putString("clicked", getString(R_string.pref_nA));
		editor.commit();
	}

	@Override
	public void onBackPressed(){
		// Back is ignored unless optionsVisible is set.
		if(optionsVisible){
			AppHelper.clickFeedback();
			finish();
			super.onBackPressed();
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------
	private void releaseViews(View v) {
		// Each background drawable loses its callback, and children are released depth first
		// before their parent is emptied.
		if(v.getBackground()!=null) v.getBackground().setCallback(null);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseViews(((ViewGroup) v).getChildAt(i));
			}
			try{
				((ViewGroup) v).removeAllViews();
			}catch(UnsupportedOperationException e){
				// some ViewGroups do not support removeAllViews()
			}
		}
	}	
	//--------------------------------------------------------------------------------------------------------------------------
	final void setOrientationFlag(boolean portrait){
		// AppState gets 88 for portrait and 89 otherwise.
		if(portrait){
			AppState.orientation=88;
		}else{
			AppState.orientation=89;		
		}
		this.portrait=portrait;
	}
	//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public final void refreshUi(){
		// runOnUiThread runs the refresher at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new UiRefresher(this));
	}
	@Override
	public final void onVehicleDataLoaded(TitleSource mOrigin) {
		//Inform the user about the app restart
		ToastPopup.showInfo(getApplicationContext(), getString(R_string.aktualisiere_fahrzeugdaten_));
		//App restart required to reload data
		finish();
		// restartPending is set after finish so that onDestroy relaunches this activity.
		// AppHelper.restartRequested is cleared again in onResume.
		restartPending=true;
		AppHelper.restartRequested=true;
	}

	@Override
	public final void onCountChanged(int count) {
		// we do not need this
	}
}
