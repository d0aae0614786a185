package com.valdatia.trackdrive.gauge.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorManager;

import app.car.model.CarObject;
import app.prefs.Prefs;

import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.gauge.BaseGauge;
import com.valdatia.trackdrive.map.peaks.PeakMarker;

public final class GaugePanel extends BaseGauge{
	private final GForceGauge gForceGauge;
	private final ThrottleBar dualGauge;
	private final DigitScrollGauge digitGauge;
	private final SegmentBarGauge barGauge;
	private final ValueInfoGauge infoGauge;
	private final TimeDisplay timeGauge;
	private final SegmentedBar rpmPanel,powerPanel,torquePanel;
	private final SegmentedBar.RpmBar speedPanel;
	private SegmentedBar activePanel;
	
	private float[] cumulativeValues;
	boolean showBar = true;
	TrackSession data;
	public GaugePanel(Context ctx, int width, int height, TrackSession data){
		this.data=data;
		
		gForceGauge=new GForceGauge(width,height,ctx);
		dualGauge=new ThrottleBar(width,height,data.car.getConnectionMode()!=CarObject.AdapterType.GPS);
		digitGauge=new DigitScrollGauge(width,height);
		barGauge=new SegmentBarGauge(width,height);
		infoGauge=new ValueInfoGauge(width,height);
		timeGauge=new TimeDisplay(width,height,data.car.getDisplayName());
		rpmPanel=new SegmentedBar.ValueBar(width, height,8000);
		powerPanel=new SegmentedBar.TorqueBar(width, height,data.car.getKw());
		torquePanel=new SegmentedBar.SpeedBar(width, height, data.car.getMaxTorque());
		speedPanel=new SegmentedBar.RpmBar(width, height, (int) data.overlay.maxRpm);
		activePanel=rpmPanel;

		// Running sum of distances. Index 0 stays 0 and distances[0] is never added: [5,2,3] gives
		// [0,2,5]. No samples gives an empty array.
		cumulativeValues = new float[data.getSampleCount()];
		for(int i=1; i<cumulativeValues.length; i++) {
			cumulativeValues[i] = cumulativeValues[i-1] + data.distances[i];
		}
		
		// GPS sessions start on the speed panel with the segment bar instead of the digits.
		if(data.car.getConnectionMode()==CarObject.AdapterType.GPS){
			mode=3;
			activePanel=speedPanel;
			showBar=false;
		}
	}
	
	boolean panelPressed=false,barPressed=false;
	int mode = 0;
	/**
	 * Tapping cycles rpm, speed, power, torque, back to rpm. With hardware info enabled, speed
	 * returns to rpm. The mode numbers must match the series chosen in update.
	 */
	private void switchPanel(){
		switch (mode) {
		case 0:
			activePanel=speedPanel;
			mode=3;
			break;
		case 1:
			activePanel=rpmPanel;
			mode=0;
			break;
		case 2:
			activePanel=torquePanel;
			mode=1;
			break;
		case 3:
			if(!Prefs.GeneralPrefs.HardwareInfo.isEnabled()){
				activePanel=powerPanel;
				mode=2;
			} else {
				activePanel=rpmPanel;
				mode=0;
			}
			break;
		default:break;
		}
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		
		gForceGauge.draw(canvas);
		dualGauge.draw(canvas);
		if(showBar){
			digitGauge.draw(canvas);
		} else {
			//draw the segmented bar
			barGauge.draw(canvas);
		}
		infoGauge.draw(canvas);
		timeGauge.draw(canvas);
		activePanel.draw(canvas);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		// GPS sessions ignore all touches, so the panel and bar never switch.
		if(data.car.getConnectionMode()==CarObject.AdapterType.GPS){
			return false;//no more panel...
		}
		// The panel is checked first and wins where its bounds overlap the bar.
		if(activePanel.getFullBounds().contains(x, y)){
			panelPressed=true;
			return true;
		} else if(barGauge.getBounds().contains(x, y)){
			barPressed=true;
			return true;
		}
		return false;
	}

	@Override
	public void onTouchMove(int x, int y) {
		if(panelPressed){
			if(!activePanel.getFullBounds().contains(x, y)){
				panelPressed=false;
			}
		}
		if(barPressed){
			if(!barGauge.getBounds().contains(x, y)){
				barPressed=false;
			}
		}
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		// A tap acts only if the pointer stayed inside the area it pressed; leaving it clears the
		// flag in onTouchMove.
		if(panelPressed){
			switchPanel();
		} else if(barPressed){
			showBar = !showBar;
		} else {
			return false;
		}
		panelPressed=false;
		barPressed=false;
		
		return true;
	}

	@Override
	public void update(TrackSession data, int n, float fraction) {
		// Needs n+1 to be a valid sample, so n must stay below the sample count minus one.
		gForceGauge.setGForce(lerp(fraction,data.accelX[n],data.accelX[n+1])/SensorManager.GRAVITY_EARTH);
		
		
        float temp = lerp(fraction,data.accelY[n],data.accelY[n+1]);
        
        dualGauge.update(lerp(fraction,data.throttles[n],data.throttles[n+1]),temp/SensorManager.GRAVITY_EARTH,false);
        
        // The speed is passed as the fade argument; a positive one suppresses zero values.
        digitGauge.setValue(data.gears[n],data.speeds[n]);
        // While hidden, the bar keeps its old value until the next update after it is shown.
        if (!showBar){
	        barGauge.setValue(temp);
        }
        
        infoGauge.setValue(lerp(fraction,data.speeds[n],data.speeds[n+1]));
        timeGauge.update(data.times[n]-data.times[0], (int) cumulativeValues[n]);
        switch (mode) {
		case 0:
			activePanel.updateValue(lerp(fraction,data.rpms[n],data.rpms[n+1]));
			break;
		case 1:
			activePanel.updateValue(lerp(fraction,data.torques[n],data.torques[n+1]));
			break;
		case 2:
			activePanel.updateValue(lerp(fraction,data.powers[n],data.powers[n+1]));
			break;
		case 3:
			activePanel.updateValue(lerp(fraction,data.speeds[n],data.speeds[n+1]));
			break;
		default:break;
		}
	}
	
	@Override
	public void showInfo(PeakMarker marker) {
		infoGauge.showInfo(marker);
	}
}
