/*
 * Shows one large gauge at a time for the current car next to a list of the available gauge types,
 * and keeps the two in step through DataController. Taps on a list row, on the dial face or on the
 * dial's reset strip go to the controller, which reports the new gauge back through
 * onDisplayChanged. That callback refreshes the list highlight, swaps the dial and saves the type
 * per car name. Connection events from the AppBase callbacks close the busy dialog, reset or
 * re-select the current gauge, and a one-minute demo timer can close the screen, its elapsed time
 * being handed to and from CDMultiActivity through the intent.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.Colors;
import com.valdatia.zeiger.Ids;
import com.valdatia.zeiger.Layouts;
import com.valdatia.zeiger.MenuIds;
import com.valdatia.zeiger.Strings;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.zeiger.coredrive.gauge.DialScale;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

import app.car.model.CarObject;
import app.command.BusyDialog;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener;

import java.util.List;

public class CDActivity  extends BaseActivity implements DeviceListener, DataController.DisplayListener 
{
	/**
	 * Label of the highlighted row, set by the adapter whenever it renders the row of the current
	 * gauge.
	 */
	TextView selectedView=null;

	CDZifferblatt zifferblatt;
	DataController dataSelector;
	DataTypeAdapter adapter;
	ListView listView;
	DataTypeRegistry dataTypes;
	Handler demoHandler;
	/**
	 * demoStartTime stays -1 unless the demo timer runs; demoElapsed is the demo time already used
	 * up on an earlier screen.
	 */
	long demoStartTime=-1, demoElapsed=0;
	/**
	 * Set just before leaving for the multi view so the finishing onPause can tell that exit apart
	 * from a plain close.
	 */
	boolean switchingToMulti=false;

	private class DataTypeAdapter extends ArrayAdapter<DialScale>
	{
		final int textColor;
		public DataTypeAdapter(Context context, int resource, int textViewResourceId, List<DialScale> objects)
		{
			super(context, resource, textViewResourceId, objects);
			textColor=context.getResources().getColor(Colors.highlight);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	    	// Row height is tied to the scaled text: a text size of 40 px gives a row 80 px high.
	    	// The current gauge is found by reference equality with the controller's current
	    	// entry, so only that row gets the highlight colour and is remembered in selectedView;
	    	// every other row, including a recycled one, is reset to white.
	    	View row = super.getView(position, convertView, parent);
	    	TextView label=(TextView)row.findViewById(android.R.id.text1);
	    	ViewUtils.scaleText(label, 0.055f);
	   		ViewGroup.LayoutParams params=label.getLayoutParams();
	   		params.height=(int)(2*label.getTextSize());
	   		label.setLayoutParams(params);
			if(getItem(position)==dataSelector.getCurrent()){
				selectedView=label;
				label.setTextColor(textColor);
			}
			else label.setTextColor(Color.WHITE);
			return row;
		}
	
	};
	
	@Override
	public void  onDisconnected()
	{
		// A busy dialog left over from onConnecting is closed and the current gauge reset; the
		// screen only closes itself when the app is in the background.
		if(loadingDialog!=null)loadingDialog.dismiss();
		dataSelector.resetCurrent();
		if(AppBase.getCallbacks().isBackground())finish();
	}
	
	BusyDialog loadingDialog;
	
	@Override
	public void onConnecting(){
		// Replaces any earlier dialog reference; onReady, onDisconnected and a finishing onPause
		// dismiss it.
		loadingDialog=new BusyDialog(this,0.05f,0.05f);
		dataSelector.resetCurrent();
	}
	
	@Override
	public void onReady()
	{
		if(loadingDialog!=null)loadingDialog.dismiss();

	}
	
	@Override
	public void onStatusChanged(ConnectionStatus s){}

	
	@Override
	public void onProtocolSelected(CarObject Auto)
	{
		// Once a protocol for the car is chosen, the current gauge is re-selected through the same
		// controller call a list click uses.
		dataSelector.select(dataSelector.getCurrent());
	}
	
	
	@Override
	public void onDisplayChanged(GaugeModel e)
	{
		// Called by DataController after a selection. Every model it reports is cast to DialScale,
		// and its numeric type is stored under "cdsolo" plus the car name so onCreate can restore
		// it for that car.
		adapter.notifyDataSetChanged();
		zifferblatt.setDatenTyp(e);
		DialScale ad=(DialScale)e;
		SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("cdsolo"+AppBase.getCallbacks().getCar().getName(), Integer.toString(ad.getType()));
		editor.apply();
	}
	
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returning false keeps the system options menu closed; the custom menu activity is opened
		// instead, and the menu button calls this method with a null menu.
		Analytics.logClick();
		CustomMenuActivity.start(this, MenuIds.customMenu);
		return false;
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // volume buttons for music volume
        setContentView(Layouts.activityLayout);
       
        if(ScreenMetrics.isTablet())
		{
			View bannerContainer=findViewById(Ids.bannerContainer);
			bannerContainer.setVisibility(View.VISIBLE);
			TextView bannerView=(TextView)bannerContainer.findViewById(Ids.bannerText);
			bannerView.setText(Strings.bannerMessage);
			ViewUtils.styleCaption(bannerView);
		}
        
        
        findViewById(Ids.menuButton).setOnClickListener(new View.OnClickListener() 
        {	
        	public void onClick(View v)
        	{
        		onPrepareOptionsMenu(null);
        	}
        });
        findViewById(Ids.multiButton).setOnClickListener(new View.OnClickListener() 
        {	
        	public void onClick(View v)
        	{
        		AppBase.getCallbacks().keepAlive();
				Analytics.logClick();
        		Intent myIntent = new Intent(CDActivity.this, CDMultiActivity.class);
        		myIntent.putExtra("prem", getIntent().getBooleanExtra("prem",false)); 
        		// Demo time used so far is the time carried in plus the time spent on this screen,
        		// so the multi view continues the same one-minute budget.
        		myIntent.putExtra("demoTimerTime", demoElapsed+(System.currentTimeMillis()-demoStartTime));
        		// This flag stops onPause from clearing Prefs.CdPrefs.multiOrSolo when the user
        		// leaves for the multi view rather than closing the screen.
        		switchingToMulti=true;
        		finish();
        		startActivity(myIntent);
        	}
        });

        CDZifferblatt zb=(CDZifferblatt)findViewById(Ids.zifferblatt);
        zifferblatt=zb; 
		// A tap on the dial face moves to the next gauge type; a release on the strip below it
		// calls resetNow on the current gauge.
		zb.setOnZifferblattClickedListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{ dataSelector.selectNext(); }
		});
        zb.setOnMaxResetListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{ dataSelector.getCurrent().resetNow(); }
		});
        // The registry is built for the car known at creation. The adapter is backed by the
        // controller's data list, so notifyDataSetChanged is enough to redraw the rows after a
        // change.
        dataTypes=new DataTypeRegistry(this,AppBase.getCallbacks().getCar());
        dataSelector=new DataController(this,dataTypes);
        dataSelector.setDisplayListener(this);
        adapter=new DataTypeAdapter(this,Layouts.listItemLayout,android.R.id.text1, dataSelector.getDataList());
  		listView= (ListView)findViewById(android.R.id.list);  	
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {        
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{ dataSelector.select((DialScale)parent.getItemAtPosition(position)); }
		});
        AppBase.getCallbacks().addListener(this);

		
		// Restores the gauge saved for this car name; with no saved value the first displayed type
		// is chosen, and with an empty display list nothing is selected. The stored string is
		// parsed with Integer.valueOf, which throws on non-numeric text.
		String dataType=PreferenceManager.getDefaultSharedPreferences(this).getString("cdsolo"+AppBase.getCallbacks().getCar().getName(), null);
		if(dataType!=null){
			DialScale gauge=dataTypes.findDisplayedByType(Integer.valueOf(dataType));
			// If the saved type is no longer among the displayed types, the first displayed entry
			// is used instead, if there is one.
			if(gauge!=null)dataSelector.select(gauge);
			else if(dataTypes.displayList.size()>0)dataSelector.select(dataTypes.displayList.get(0));
		}
        else if(dataTypes.displayList.size()>0)dataSelector.select(dataTypes.displayList.get(0));
        
        // Demo timer applies when the elm preference is on and the intent lacks the prem flag. The
        // delay is what remains of 60000 ms, e.g. 45000 ms carried in leaves 15000 ms, and Handler
        // treats a negative delay as zero. When it fires, the screen closes and elmPopup is set.
        if(Prefs.GeneralPrefs.elm.get() && !getIntent().getBooleanExtra("prem",false))
        {
        	demoHandler=new Handler(){
        		@Override
        		public void handleMessage(Message m){
        			finish();
        			Prefs.GeneralPrefs.elmPopup.set(true);
        		}
        	};
        	demoElapsed=getIntent().getLongExtra("demoTimerTime", 0);
        	demoHandler.sendEmptyMessageDelayed(0, 60000-demoElapsed);
        	demoStartTime=System.currentTimeMillis();
        }
    }

    
    @Override
	protected void onPause() 
    {
    	// Cleanup runs only when the activity is finishing, so an ordinary pause, such as opening
    	// the custom menu, keeps the controller, the listener registration and the demo timer
    	// alive.
    	if(isFinishing()){
    		if(loadingDialog!=null)loadingDialog.dismiss();
    		dataSelector.stop();
    		AppBase.getCallbacks().removeListener(this);
    		AppBase.getCallbacks().keepAlive();
    		if(!switchingToMulti)Prefs.CdPrefs.multiOrSolo.setValue(false);
    		if(demoHandler!=null)demoHandler.removeMessages(0);
    	}
		super.onPause();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume re-selects the current gauge through the controller.
		dataSelector.select(dataSelector.getCurrent());
	}
	
  	

}
