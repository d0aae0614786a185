package com.valdatia.trackdrive.mapmode;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.lifecycle.AppBase;

import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.map.peaks.PeakTracker;
import com.valdatia.trackdrive.n.IndexSetter;
import com.valdatia.trackdrive.n.RecordingControls;
import com.valdatia.trackdrive.n.TrackPosition;
import com.valdatia.trackdrive.overlay.Overlay;
import com.valdatia.trackdrive.overlay.OverlayManager;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

import java.util.ArrayList;

/**
 * Base for map screen modes. Overlays are drawn in the order they were added. Touch gestures go to
 * the touch overlay that accepted the down event.
 */
public abstract class ViewMode implements RecordingControls {
	/** Kommunikationsschnittstelle zum Host */
	protected ModeHost host;

	/** Schwelle, ab der eine Touch-Bewegung als Drag gilt, abhaengig von der Bildschirmgroesse */
	protected static float touchSlop;

	/** Playback-Flag, gesetzt ueber setPlaybackFlag */
	static boolean replaying = false;

	/** alle Overlays dieser ViewMode */
	private final ArrayList<Overlay> overlays;
	/** alle Touch-Overlays dieser ViewMode */
	private final ArrayList<TouchOverlay2> touchOverlays;

	/** Overlay, bei dem gerade ein Touch-Event durchgefuehrt wird */
	private TouchOverlay2 touchedOverlay;

	public ViewMode(String label, ModeHost host) {
		this.host = host;
		overlays = new ArrayList<Overlay>();
		touchOverlays = new ArrayList<TouchOverlay2>();

		// Static, so every mode constructed sets it again. It is 2.5% of the screen size, e.g. a
		// size of 1000 gives a slop of 25.
		touchSlop = ScreenMetrics.getScreenSize() * .025f;
	}

	protected void addTouchOverlay(TouchOverlay2 overlay) {
		if (overlay == null)
			throw new NullPointerException();

		// Touch overlays go into both lists, so they are drawn as well as touched.
		// Drawn once: ZoomState and DragState also add the chart and the legend for drawing.
		if (!overlays.contains(overlay))
			overlays.add(overlay);
		touchOverlays.add(overlay);
	}

	protected void addOverlay(Overlay overlay) {
		if (overlay == null)
			throw new NullPointerException();

		overlays.add(overlay);
	}

	protected void sendHostCommand(int what) {
		if (host == null)
			return;

		host.onModeChange(what);
	}

	protected void notifyHostUpdate() {
		if (host == null)
			return;

		host.onBack();
	}

	/**
	 * On down, touch overlays are asked in add order, and the first that returns true captures the
	 * following move and up events. Moves and ups with no captured overlay return false.
	 */
	public boolean dispatchTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (TouchOverlay2 overlay : touchOverlays) {
				if (overlay.onTouchDown((int) event.getX(), (int) event.getY())) {
					touchedOverlay = overlay;
					// doesn't need to propagate any further
					return true;
				}
			}
		} else if (touchedOverlay != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			touchedOverlay.onTouchMove((int) event.getX(), (int) event.getY());
			// no need to propagate further, we are dispatching to the correct
			// handler right here
			return true;
		} else if (touchedOverlay != null && event.getAction() == MotionEvent.ACTION_UP) {
			// A true result from onTouchUp is tracked as a click. The capture is cleared either
			// way, so each gesture needs a new accepted down.
			if (touchedOverlay.onTouchUp((int) event.getX(), (int) event.getY()))
				Analytics.trackClick();; 
			touchedOverlay = null;
			// no need to propagate further, we are dispatching to the correct
			// handler right here
			return true;
		}

		return false;
	}

	public abstract void resume();

	/**
	 * Zeichnet alle Overlays dieser ViewMode
	 * 
	 * @param canvas
	 */
	public void draw(Canvas canvas) {
		for (Overlay o : overlays) {
			o.draw(canvas);
		}
	}

	/** Aktiviert diese ViewMode */
	public abstract void activate();

	@Override
	public boolean isRecording() {
		return false;
	}

	/** Ob diese ViewMode die Karte zeigt */
	public boolean isMapMode() {
		return false;
	}

	public void deactivate() {
	}

	/**
	 * Outside stored sessions only the not-live hint appears. In stored sessions, command 8 is sent if
	 * the session has video, otherwise the no-video hint is shown.
	 */
	protected void showWarning(){
		if(!host.getSettings().stored){
			DialogUtils.showMessage(AppBase.getAppContext(), AppBase.getAppContext().getString(StringRes.notLiveHint));
		} else {
			if(host.getSettings().hasVideo){
				sendHostCommand(8);
			} else {
				DialogUtils.showMessage(AppBase.getAppContext(), AppBase.getAppContext().getString(StringRes.noVideoHint));
			}
		}
	}
	
	protected void setPlaybackFlag(boolean start) {
		// Set before the stored check, so the shared flag changes even when only the hint is shown.
		// RecordingMode reads it on activate.
		replaying = start;
		if(host.getSettings().stored){
			sendHostCommand(7);
		} else {
			DialogUtils.showMessage(AppBase.getAppContext(), AppBase.getAppContext().getString(StringRes.notLiveHint));
		}
	}

	/** Kommunikationsschnittstelle zum Host */
	public interface ModeHost extends IndexSetter, TrackPosition{
		public OverlayManager getRoute();

		public ButtonPanel getTextPanel();

		public void openMenu();

		public TDMapView getMapView();

		public TrackSession getSettings();

		public void onModeChange(int flag);

		public void onBack();
		
		public void refresh();

		public void startStatsTask();

		/** Die Karte selbst: aktiviert nimmt sie Fingergesten an, die kein Overlay verbraucht hat. */
		public default View getGestureLayer() {
			return getMapView();
		}

		/** Die Maxima-Marker auf der Karte */
		public default PeakTracker getMarkerLayer() {
			return getSettings().overlay;
		}
	}
}
