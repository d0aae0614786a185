/*
 * Shows up to six gauges at once, one per MultiView slot, and lets the user pick the type for each
 * slot from the car's DataTypeRegistry. Slot choices are saved per car name as a
 * semicolon-separated list when the screen finishes and restored in onCreate. refreshHandler
 * drives two jobs: a redraw loop that invalidates all slots every 20 ms, and a one-shot rebuild of
 * the measurement request from the flags of the chosen types. Incoming packets and snapshots are
 * forwarded to every slot, connection events reset them, and the one-minute demo timer shared with
 * the single view is carried across through the intent.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.ui2.Analytics;
import app.ui2.BaseActivity;
import app.ui2.ScreenMetrics;
import com.valdatia.zeiger.Ids;
import com.valdatia.zeiger.Layouts;
import com.valdatia.zeiger.MenuIds;

import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.zeiger.coredrive.gauge.DialScale;

import app.car.BtPacket;
import app.car.model.CarObject;
import app.command.BusyDialog;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import obd.connection.DeviceListener;
import obd.connection.ObdCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CDMultiActivity extends BaseActivity implements DataTypeChooser.SelectionHandler, ObdCallback, DeviceListener
{
	DataTypeRegistry dataTypeList;
	/**
	 * Always six slots, filled from the layout in onCreate; the loops and saveTypes index all six
	 * directly.
	 */
	MultiView[] views=new MultiView[6];
	/**
	 * Car captured in onCreate; its name keys the saved slot list.
	 */
	CarObject currentType;
	Handler demoHandler;
	BusyDialog loadingDialog;
	/**
	 * Only the first resume waits 300 ms before requesting measurements; later ones wait 100 ms.
	 */
	boolean firstResume=true;
	long demoStartTime=-1,demoElapsed=0;
	
	class MyHandler extends Handler
    {
    	public void handleMessage(Message msg)
		{
			// what 0 repaints every slot and reposts itself, forming a loop that runs until
			// onPause removes it; any other what rebuilds the measurement request once.
			if(msg.what==0)
			{
				views[0].invalidate();
				views[1].invalidate();
				views[2].invalidate();
				views[3].invalidate();
				views[4].invalidate();
				views[5].invalidate();
				refreshHandler.sendEmptyMessageDelayed(0, 20);
			}
			else updateMeasurements();
		}
	};
    Handler refreshHandler=new MyHandler();
    
	private void updateMeasurements()
	{
		// Each slot's type adds its flags into the two sets, so a flag shared by several slots is
		// requested once. Every slot is then reset and gets 1 for setMittelung when bts has any
		// entry, otherwise 3, and the sets go to onPermissionResult as int arrays.
		AppBase.getCallbacks().keepAlive(); 
		
		Set<Integer> bts=new HashSet<Integer>();
		Set<Integer> Wideband=new HashSet<Integer>();
		for(int i=0; i<6; ++i)if(views[i].dataType!=null){
			views[i].dataType.addFlags(bts, Wideband);
		}
			
		for(int i=0; i<6; ++i){
			views[i].reset();
			views[i].setMittelung((bts.size()>0)?1:3);
		}
		
		AppBase.getCallbacks().onPermissionResult(this,toIntArray(bts), toIntArray(Wideband));	
	}

	
	private int[] loadSavedTypes(CarObject car){
		// Parses the list written by saveTypes, e.g. "12;0;7;0;0;3" gives {12,0,7,0,0,3}; returns
		// null when nothing is saved for the car. Integer.valueOf throws on a piece that is not a
		// number.
		String s=PreferenceManager.getDefaultSharedPreferences(this).getString("cdmulti"+car.getName(), null) ;
		if(s==null)return null;
		String[] saveStringArray=s.split(";");
		int[] result=new int[saveStringArray.length];
		for(int i=0; i<result.length; ++i)result[i]=Integer.valueOf(saveStringArray[i]);
		return result;
	}
	
	private void saveTypes(CarObject car){
		SharedPreferences.Editor e=PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Always writes six entries; an empty slot is written as 0.
		String saveString=	 ((views[0].dataType!=null)?Integer.toString(views[0].dataType.getType()):"0")+";"+
								((views[1].dataType!=null)?Integer.toString(views[1].dataType.getType()):"0")+";"+
								((views[2].dataType!=null)?Integer.toString(views[2].dataType.getType()):"0")+";"+
								((views[3].dataType!=null)?Integer.toString(views[3].dataType.getType()):"0")+";"+
								((views[4].dataType!=null)?Integer.toString(views[4].dataType.getType()):"0")+";"+
								((views[5].dataType!=null)?Integer.toString(views[5].dataType.getType()):"0");
		e.putString("cdmulti"+car.getName(), saveString);
		e.apply();
	}
	
	//From DeviceListener interface
	@Override
	public void onDisconnected() 	
	{
		if(loadingDialog!=null)loadingDialog.dismiss();
		for(MultiView view:views)view.reset();
		if(AppBase.getCallbacks().isBackground())finish();
	}	
	@Override
	public void onConnecting()
	{ 
		loadingDialog=new BusyDialog(this,0.05f,0.05f);
		for(MultiView view:views)view.reset();
	}
	@Override
	public void onReady()
	{
		if(loadingDialog!=null)loadingDialog.dismiss();
	}
	@Override
	public void onStatusChanged(ConnectionStatus s){}
	@Override
	public void onProtocolSelected(CarObject protocol)
	{
		updateMeasurements();
	}
	
	
	void showTypePicker(final MultiView view) 
	{
		// Copies the full type list and removes the type of every slot, so a type already shown,
		// including in the clicked slot, is not offered again. The chooser is added to the layout
		// and reports back through onSelected.
		ArrayList selectableTypes = (ArrayList) dataTypeList.allList.clone();
		
		selectableTypes.remove(views[0].dataType); selectableTypes.remove(views[1].dataType);
		selectableTypes.remove(views[2].dataType); selectableTypes.remove(views[3].dataType);
		selectableTypes.remove(views[4].dataType); selectableTypes.remove(views[5].dataType);
		 
		((ViewGroup)findViewById(Ids.typeContainer)).addView(new DataTypeChooser(this,selectableTypes,this,view));
	}
	public int[] toIntArray(Set<Integer> in){
		// The array follows the set's iteration order, which HashSet does not define.
		int[] result=new int[in.size()];
		Iterator<Integer> it=in.iterator();
		int i=0;
		while(it.hasNext())result[i++]=it.next();
		return result;
	}

	@Override
	public void onUpdate(BtPacket packet) 
	{
		for(int i=0; i<6; ++i)views[i].onUpdate(packet);
	}
	
	@Override
	public void onSelected(DialScale selectedType, MultiView view) 
	{	
		// A null choice leaves the slot as it was; otherwise the new type takes effect and the
		// request is rebuilt for the new set of types.
		if(selectedType==null)return;
		view.setDataType(selectedType);
		updateMeasurements();
	}
	
	@Override
	public void onSnapshot(BtPacket packet) 
	{
		for(int i=0; i<6; ++i)views[i].onSnapshot(packet);
	}
	
	@Override
	public void onBackPressed()
	{
		// Leaving by back records the multi view in multiOrSolo; the single-view button does not
		// touch it.
		Prefs.CdPrefs.multiOrSolo.setValue(true);
		super.onBackPressed();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(ScreenMetrics.isTablet()?Layouts.multiLayoutLarge:Layouts.multiLayout);
        
        findViewById(Ids.backButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View src)
			{
				Analytics.logClick();
				onBackPressed();
			}
        });
        
        findViewById(Ids.singleViewButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View src)
			{
				Analytics.logClick();
        		Intent myIntent = new Intent(CDMultiActivity.this, CDActivity.class);
        		myIntent.putExtra("prem", getIntent().getBooleanExtra("prem",false)); 
        		// Hands the demo time used so far to the single view so both screens draw on one
        		// budget.
        		myIntent.putExtra("demoTimerTime", demoElapsed+(System.currentTimeMillis()-demoStartTime));
        		startActivity(myIntent);
        		finish();
			}
        });
        findViewById(Ids.menuButton).setOnClickListener(new View.OnClickListener() 
        {
        	@Override
			public void onClick(View v)
        	{
        		onPrepareOptionsMenu(null);
        	}
        });
        
        views[0]=(MultiView)findViewById(Ids.slot1);
        views[1]=(MultiView)findViewById(Ids.slot2);
        views[2]=(MultiView)findViewById(Ids.slot3);
        views[3]=(MultiView)findViewById(Ids.slot4);
        views[4]=(MultiView)findViewById(Ids.slot5);
        views[5]=(MultiView)findViewById(Ids.slot6);
        
        View.OnClickListener l=new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{ showTypePicker((MultiView)view); }	
        };
        dataTypeList= new DataTypeRegistry(this,AppBase.getCallbacks().getCar());
        currentType=AppBase.getCallbacks().getCar();
        // Without a saved list the first six registry types fill the slots in order and any slot
        // past the list size is empty, e.g. four types leave slots 5 and 6 empty. A saved list
        // shorter than six likewise leaves the rest empty, and saved numbers are looked up with
        // findByType.
        int[] savedTypes=loadSavedTypes(currentType);
        for(int i=0; i<6; ++i){
        	views[i].setOnClickListener(l);
        	if(savedTypes==null){
        		if(i<dataTypeList.allList.size())views[i].setDataType(dataTypeList.allList.get(i));
        		else views[i].setDataType(null);
        	}
        	else{
        		if(i<savedTypes.length)views[i].setDataType(dataTypeList.findByType(savedTypes[i]));
        		else views[i].setDataType(null);
        	}
        }
		AppBase.getCallbacks().addListener(this);	
		
		// Same demo timer as the single view: the delay is 60000 ms minus the carried-in elapsed
		// time, and on expiry the screen closes and elmPopup is set.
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
		super.onPause();
        // Stops the 20 ms redraw loop; onResume starts it again.
        refreshHandler.removeMessages(0);
		AppBase.getCallbacks().keepAlive(); 
		if(isFinishing()){
			if(loadingDialog!=null)loadingDialog.dismiss();
			// Slot types are saved only when finishing, under the car captured in onCreate.
			saveTypes(currentType);
			AppBase.getCallbacks().removeListener(this);
			if(demoHandler!=null)demoHandler.removeMessages(0);
    	}
	}
  	
    @Override 
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Analytics.logClick();
		CustomMenuActivity.start(this, MenuIds.customMenu);
		return false;
	}
    
	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-applies each slot's current type, then starts the redraw loop after 50 ms and
		// schedules the measurement rebuild.
		for(MultiView view:views) view.setDataType(view.dataType);
		refreshHandler.sendEmptyMessageDelayed(0, 50);
		refreshHandler.sendEmptyMessageDelayed(1, firstResume?300:100);
		firstResume=false;

	}
}
