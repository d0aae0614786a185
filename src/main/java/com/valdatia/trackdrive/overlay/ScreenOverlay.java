/*
 * Holds nine gauges, four of them built from the track session, and shows one of them, chosen by
 * the color choice preference value. It draws only that gauge and treats a tap inside it as a
 * request to set the host index to the view event. The preference listener is registered in the
 * constructor and stays until unsubscribe is called.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import app.prefs.PrefEntry;
import app.prefs.Prefs;

import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.n.IndexSetter;
import com.valdatia.trackdrive.gauges.AbsValueGauge;
import com.valdatia.trackdrive.gauges.Gauge;
import com.valdatia.trackdrive.gauges.GearGauge;
import com.valdatia.trackdrive.gauges.LoadGauge;
import com.valdatia.trackdrive.gauges.PressureGauge;
import com.valdatia.trackdrive.gauges.RpmGauge;
import com.valdatia.trackdrive.gauges.ShiftGauge;
import com.valdatia.trackdrive.gauges.TemperatureGauge;
import com.valdatia.trackdrive.gauges.TextGauge;
import com.valdatia.trackdrive.gauges.TrimGauge;

public class ScreenOverlay extends TouchOverlay2 implements PrefEntry.PrefListener{
	
	
	
	/** referenz auf den Parent */
	IndexSetter host;
	
	private Gauge overviewView,
	defaultView, 
	lapView,
	routeView,
	statsView,
	alertView,
	graphView,
	summaryView,
	settingsView;
	private Gauge currentView = overviewView;

	private boolean touchActive = false;

	public ScreenOverlay(IndexSetter host, TrackSession data) {		
		super();
		this.host = host;
		overviewView = new RpmGauge(data);
		defaultView = new TemperatureGauge(data);
		lapView = new LoadGauge();
		routeView = new PressureGauge(data); 
		statsView = new AbsValueGauge();
		alertView = new TextGauge();
		graphView = new TrimGauge();
		summaryView = new GearGauge();
		settingsView = new ShiftGauge();
		
		// The overview gauge is selected first, then replaced by whatever the current preference
		// value maps to.
		currentView = overviewView;;
		
		final PrefEntry.IntPref pref = Prefs.TdPrefs.farbwahl;
		pref.addListener(this);
		selectView(pref.getValue());
		
		currentView.update();
	}

	@Override
	public void onChanged(PrefEntry pref) {
		selectView( Prefs.TdPrefs.farbwahl.getValue() );
	}

	private void activateView(Gauge newView) {
		currentView = newView;
		currentView.update();
	}

	@Override
	public void draw(Canvas c) {
		currentView.draw(c);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		if(!currentView.contains(x, y)){
			return false;
		}
		
		// A press only starts inside the current gauge; moving outside cancels it, and only a
		// release inside an active press sets the view event.
		touchActive = true;
		
		return true;
	}

	@Override
	public void onTouchMove(int x, int y) {
		if(touchActive && !currentView.contains(x, y)){
			touchActive = false;
		}
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if(touchActive && currentView.contains(x, y)){
			host.setIndex(RunData.VIEW_EVENT);
			
			return true;
		}
		
		return false;
	}
	
	public void unsubscribe(){
		Prefs.TdPrefs.farbwahl.removeListener(this);
	}
	
	public Gauge getCurrentView(){
		return currentView;
	}
	
	void selectView(int number){
		// Values without a case, such as 1, 5 or 9, fall back to the temperature gauge; 3, for
		// example, shows the pressure gauge and 13 the shift gauge.
		Gauge result = defaultView;
		switch (number) {
		case 2:
			result = overviewView;
			break;

		case 4:
			result = statsView;
			break;
		case 6:
			result = summaryView;
			break;	
		case 3:
			result = routeView;
			break;	
		case 7:
			result = lapView;
			break;	
		case 8:
			result = alertView;
			break;		
		case 12:
			result = graphView;
			break;		
		case 13:
			result = settingsView;
			break;
		}
		// Every switch, including one to the already shown gauge, calls update on the chosen
		// gauge.
		this.activateView(result);
	}

}
