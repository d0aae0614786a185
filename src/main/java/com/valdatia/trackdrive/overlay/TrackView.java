/*
 * Shows a gauge skin that follows track playback, choosing between a gauge panel and a wrapper
 * around the given cell panels according to the video skin preference. It registers itself as a
 * listener on that preference so a change swaps the active view, and unsubscribe() removes that
 * registration. Each draw finds the sample at the cursor, interpolates toward the next sample from
 * the playback time, passes that to the active view and shows any lap marker stored for that
 * sample.
 */
package com.valdatia.trackdrive.overlay;

import android.content.Context;
import android.graphics.Canvas;

import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.o.GearCheck;
import com.valdatia.trackdrive.gauge.BaseGauge;
import com.valdatia.trackdrive.gauge.bar.GaugePanel;
import com.valdatia.trackdrive.gauge.wrapper.DelegatingGauge;

import app.prefs.PrefEntry;
import app.prefs.PrefEntry.IntPref;
import app.prefs.PrefEntry.PrefListener;
import app.prefs.Prefs;

/**
 * Draws the selected gauge skin in sync with the track playback.
 */

public class TrackView extends TouchOverlay2 implements PrefListener {

	private BaseGauge liveView;
	private BaseGauge replayView; 

	private BaseGauge activeView;

	TrackSession track;
	TrackCursor cursor;
	
	PeakMarker[] lapMarkers;

	public TrackView(TouchOverlay2 panels, Context ctx, TrackSession to,
			TrackCursor cursor) {
		super();
		
		track = to;
		this.cursor = cursor;
		
		//--- create views
		liveView = new GaugePanel(ctx, screenWidth, screenHeight, to);
		replayView = new DelegatingGauge(panels);

		IntPref gs = Prefs.td.videoSkin;
		selectView(gs.getValue());
		
		gs.addListener(this); // auto-switch skin
		
		loadLapMarkers();
	}
	
	private void selectView(final int skin) {
		// skin 1 shows the panels, every other skin the gauge panel
		if (skin == 1)
			activeView = replayView;
		else
			activeView = liveView;
	}

	@Override
	public void draw(Canvas canvas) {		
		final int rf = cursor.getIndex();

		final long recTime = track.playback.getTime();

		// ms is how far playback has run past the cursor's sample; interpolate expresses it in 200
		// ms steps.
		long ms = recTime - (track.times[rf] - track.times[0]); // time since rf [ms]

		float interpolate = (ms)/200.0f; 	// fraction of a 200 ms step

		// Two or more steps ahead, or behind the cursor, falls back to the cursor sample with no
		// interpolation; 300 ms gives 1.5, which moves to the next sample with 0.5.
		if (interpolate >= 2 || interpolate < 0){
			interpolate = 0.0f;
		}

		int rf_next = rf;		
		if (interpolate >= 1){
			rf_next++;
			interpolate-=1.0f;
		}

		// Caps rf_next at the second-to-last sample; with 100 samples, 99 becomes 98.
		if (rf_next >= track.getSampleCount()-1)
			rf_next = track.getSampleCount()-2;

		activeView.update(track, rf_next, interpolate);
		
		// lapMarkers has one slot per sample, so rf_next indexes it directly; slots without a
		// marker are null.
		if(lapMarkers[rf_next]!=null)activeView.showInfo(lapMarkers[rf_next]);
		
		activeView.draw(canvas);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		if (activeView.onTouchDown(x, y))
			return true;
		else 
			return false;
	}
	
	@Override
	public void onChanged(PrefEntry pref) {
		// 	change gaugeskin!
		selectView(Prefs.td.videoSkin.getValue());
	}

	@Override
	public void onTouchMove(int x, int y) {
		activeView.onTouchMove(x, y);
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if (activeView.onTouchUp(x, y))
			return true;
		else 
			return false;
	}
	
	/**
	 * Puts each marker in the slot of its position when that position is below the sample count
	 * and its type passes GearCheck; a later marker at the same position replaces an earlier one.
	 */
	public void loadLapMarkers() {
		lapMarkers = new PeakMarker[track.getSampleCount()];
		
		final int milestoneCount = track.overlay.markers.size();
		for (int i = 0; i < milestoneCount; i++) {
			final PeakMarker m = track.overlay.markers.get(i);
			if (m.getPos() < lapMarkers.length 
					&& GearCheck.isGearEnabled(m.getType())) {				
				lapMarkers[m.getPos()] = m;
			}
		}
	}
	
	public void unsubscribe() {
		Prefs.td.videoSkin.removeListener(this);
	}
}
