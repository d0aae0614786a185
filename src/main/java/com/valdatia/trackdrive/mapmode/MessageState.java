/*
 * Map mode that shows the route's track and data overlays. Whenever a peak marker of an enabled
 * type is added, a three-line message replaces them for three seconds. A Handler message clears
 * messageShown after that delay, and draw picks up the change on its next call. The buttons toggle
 * map visibility (startRecording) and the voice preference (pauseRecording), keeping the fourth
 * tab label and the top icon in step.
 */
package com.valdatia.trackdrive.mapmode;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.car.logging.Logger;
import app.lifecycle.AppBase;
import app.prefs.PrefEntry.BoolPref;
import app.prefs.Prefs.GeneralPrefs;

import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TrackDriveV2;
import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.map.peaks.PeakTracker.PeakListener;
import com.valdatia.trackdrive.o.GearCheck;
import com.valdatia.trackdrive.overlay.LocationOverlay;
import com.valdatia.trackdrive.overlay.ThreeLineOverlay;

public class MessageState extends ViewMode implements PeakListener
{
	public LocationOverlay overlay;
	boolean messageShown = false;
	private ThreeLineOverlay messageRenderer;

	public MessageState(String name, ModeHost host)
	{
		super(name, host);
		this.overlay = new LocationOverlay(host.getMapView());

		this.messageRenderer = new ThreeLineOverlay(AppBase.getAppContext().getResources());

		addOverlay(host.getRoute().getTrackOverlay());
		addOverlay(host.getRoute().getDataOverlay());
		addTouchOverlay(host.getRoute().getZoomControl());
	}

	@Override
	public void onMarkerAdded(PeakMarker mark)
	{
		if( GearCheck.isGearEnabled(mark.getType()) )
		{
			// Removing pending message 0 first makes each new marker restart the three-second
			// window, instead of an earlier timer cutting it short.
			messageTimer.removeMessages(0);
			// The shown value uses a dot as decimal separator, while the logged text uses a comma.
			messageRenderer.setLabels(mark.getValueText().replace(",", "."), mark.getDescription(), mark.getLabel());
			if( GeneralPrefs.voiceCheckbox.getValue() ) Logger.log(mark.getDisplayText().replace(".", ","));

			messageShown = true;
			messageTimer.sendEmptyMessageDelayed(0, 3000);
		}
	}

	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that builds this
	 * object; that thread must have a Looper, such as the main thread.
	 */
	private Handler messageTimer = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			messageShown = false;
		}
	};

	@Override
	public void stopRecording()
	{
	}

	@Override
	public void startRecording()
	{
		// Each call flips map visibility and sets the fourth tab label to match.
		if( host.getMapView().getVisibility() != View.VISIBLE )
		{
			host.getMapView().showMap();
			host.getTextPanel().fourthButton.setText(StringRes.label_map_visible);
		}
		else
		{
			host.getMapView().hideMap();
			host.getTextPanel().fourthButton.setText(StringRes.label_map_hidden);
		}
	}

	@Override
	public void resetTrack()
	{
		host.refresh();
	}

	@Override
	public void resume()
	{
		host.getMapView().showMap();
	}

	@Override
	public void draw(Canvas c)
	{
		// While a message is shown it is drawn alone; otherwise the overlays are drawn only when
		// the map is visible.
		if( messageShown )
		{
			messageRenderer.draw(c);
		}
		else if( host.getMapView().getVisibility() == View.VISIBLE )
		{
			super.draw(c);
		}
	}

	@Override
	public void activate()
	{
		TrackDriveV2.firstStart = true;
		// mapToggle decides the start state: with it the map starts hidden, and showLayout shows
		// the fourth tab to bring the map back.
		if( host.getSettings().mapToggle ) host.getMapView().hideMap();
		else host.getMapView().showMap();
		host.getTextPanel().showLayout(host.getSettings().mapToggle);

	}

	@Override
	public void pauseRecording()
	{
		BoolPref pref = GeneralPrefs.voiceCheckbox;
		if( pref.getValue() )
		{
			pref.setValue(false);
			host.getTextPanel().topButton.setImageResource(DrawableIds.checkbox_off);
		}
		else
		{
			pref.setValue(true);
			host.getTextPanel().topButton.setImageResource(DrawableIds.checkbox_on);
		}
	}

	@Override
	public void resumeRecording()
	{}

	@Override
	public boolean isMapMode()
	{
		return true;
	}
}
