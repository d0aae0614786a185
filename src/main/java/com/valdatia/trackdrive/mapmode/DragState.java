/*
 * Lets the user press a point of the route and release it to set the start index. Presses taken by
 * a registered control go to that control, and a plain tap on the map sends command 3. Touch
 * handling keeps two flags: dragStarted for a press on the route, and moved for any press no
 * control took. Both are cancelled once the finger travels beyond touchSlop. activate turns the
 * gesture layer and center-after-zoom on and resume turns them off, while resumeRecording makes
 * the next resume skip that.
 */
package com.valdatia.trackdrive.mapmode;

import android.view.MotionEvent;

import app.ui2.Analytics;

import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.overlay.MapRouteOverlay;

/** Modus, in dem der Nutzer einen Punkt auf der Strecke antippen kann. */
public final class DragState extends ViewMode
{
	/** das Routen-Overlay */
	private MapRouteOverlay hitArea;
	/** Koordinaten des letzten Drucks */
	int downX, downY;
	/**
	 * Route point nearest the last press, or -1 when none was near; it is used on release.
	 */
	int hitIndex;
	/** <code>false</code> wenn das nächste {@link #resume()} übersprungen werden soll. */
	private boolean restoreCenter = true;
	/**
	 * dragStarted means the press began on the route; moved stays true while the press has not yet
	 * traveled beyond touchSlop.
	 */
	boolean dragStarted, moved;

	public DragState(String name, ModeHost host)
	{
		super(name, host);

		hitArea = ((MapRouteOverlay) host.getRoute().getRouteOverlay());
		addOverlay(hitArea);
		addTouchOverlay(host.getRoute().getPathOverlay());
		addTouchOverlay(host.getRoute().getInfoControl());
		addOverlay(host.getRoute().getTrackOverlay());
		if( !host.getSettings().gpsOnly ) addOverlay(host.getRoute().getDataOverlay());
		addTouchOverlay(host.getRoute().getScaleControl());
		addTouchOverlay(host.getRoute().getZoomControl());
	}

	@Override
	public void stopRecording()
	{
		showWarning();
	}

	@Override
	public void startRecording()
	{
		host.setIndex(RunData.default_index);
	}

	@Override
	public void resetTrack()
	{
		sendHostCommand(3);
	}

	@Override
	public boolean dispatchTouch(final MotionEvent ev)
	{
		// press
		if( ev.getAction() == MotionEvent.ACTION_DOWN )
		{
			// ein Bedienelement hat den Druck bereits verarbeitet
			if( super.dispatchTouch(ev) ) return true;
			// Nutzer hat auf die Strecke gedrückt
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			// Set for every press no control took, whether or not it hit the route.
			moved = true;
			hitIndex = hitArea.findNearestPoint((int) ev.getX(), (int) ev.getY());
			// Only a point of the route (index 0 or more, -1 is none) starts a drag selection.
			if( hitIndex >= 0 )
			{
				dragStarted = true;
				return true;
			}
		}
		// move
		else if( ev.getAction() == MotionEvent.ACTION_MOVE )
		{
			if( dragStarted || moved )
			{

				// Straight-line distance from the press point: a move from (100,100) to (103,104)
				// gives 5, which cancels the press only if touchSlop is below 5.
				final int travel = (int) Math.hypot(Math.abs(ev.getX() - downX), Math.abs(ev.getY() - downY));
				if( travel > ViewMode.touchSlop )
				{
					if( dragStarted ) { // abort
						dragStarted = false;
						moved = false;

						return true;
					}
					else
					{
						moved = false;

					}

				}
			}

		}
		// release
		else if( ev.getAction() == MotionEvent.ACTION_UP )
		{
			if( dragStarted )
			{
				// The route point found at press time, not at release, becomes the start index.
				host.setStartIndex(hitIndex);
				sendHostCommand(5);
				Analytics.logClick();
				dragStarted = false;
				return true;
			}
			else if( !super.dispatchTouch(ev) )
			{
				// A press that no control or route point took and that stayed within touchSlop
				// sends the same command 3 as resetTrack.
				if( moved ) sendHostCommand(3);
			}
		}
		return super.dispatchTouch(ev);
	}

	@Override
	public void resume()
	{
		// Set by resumeRecording: one resume is skipped and the flag reset, so the following
		// resume runs normally.
		if( !restoreCenter )
		{
			restoreCenter = true;
			return;
		}
		host.getMapView().setCenterAfterZoom(false);

		host.getGestureLayer().setEnabled(false);
		host.getMarkerLayer().setEnabled(false);

	}

	@Override
	public void activate()
	{
		host.getTextPanel().showMapLayout();
		host.getMapView().setCenterAfterZoom(true);
		hitArea.hideRoute();

		host.getGestureLayer().setEnabled(true);
		host.getMarkerLayer().setEnabled(false);

	}

	@Override
	public void deactivate()
	{
		sendHostCommand(3);
		Analytics.logClick();
	}

	@Override
	public void pauseRecording()
	{
		sendHostCommand(6);
	}

	@Override
	public void resumeRecording()
	{
		restoreCenter = false;
		setPlaybackFlag(false);
	}

	@Override
	public boolean isMapMode()
	{
		return false;
	}
}
