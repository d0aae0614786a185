package com.valdatia.trackdrive.mapmode;

import android.view.MotionEvent;

import app.ui2.Analytics;

import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.overlay.MapRouteOverlay;

/** Der "Container", in dem der Nutzer einen Punkt auf der Strecke auswählen kann. */
public final class SelectOnReleaseState extends ViewMode
{
	/** das Routen-Overlay */
	MapRouteOverlay hitArea;
	/** Koordinaten des letzten Drucks */
	private int downX, downY;
	/** der aktuell ausgewählte Punkt */
	private int selectedIndex;
	/** <code>true</code> wenn der Nutzer gerade draufdrückt (ohne zu bewegen) */
	private boolean pressed;

	public SelectOnReleaseState(String name, ModeHost host)
	{
		super(name, host);

		// The cast requires the route overlay to be a MapRouteOverlay; any other type makes
		// construction fail with a ClassCastException.
		hitArea = (MapRouteOverlay) host.getRoute().getRouteOverlay();
		addOverlay(hitArea);
		addOverlay(host.getRoute().getTrackOverlay());
		addOverlay(host.getRoute().getMarkerOverlay());

		addTouchOverlay(host.getRoute().getInfoControl());
		addTouchOverlay(host.getRoute().getZoomControl());

		if( !host.getSettings().gpsOnly ) addOverlay(host.getRoute().getDataOverlay());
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
		host.refresh();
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
			selectedIndex = hitArea.findNearestPoint((int) ev.getX(), (int) ev.getY());
			// Only a point of the route (index 0 or more, -1 is none) arms a selection. Otherwise the
			// press falls through to the base class at the end.
			if( selectedIndex >= 0 )
			{
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				pressed = true;
				return true;
			}
		}
		// move
		else if( pressed && ev.getAction() == MotionEvent.ACTION_MOVE )
		{
			// This is Manhattan distance, so moving 3 px in x and 4 px in y counts as 7. Past
			// touchSlop the selection is dropped, but the gesture stays consumed.
			final int travel = (int) (Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY));
			if( travel > ViewMode.touchSlop )
			{ // abort
				pressed = false;
			}
			return true;
		}
		// release
		else if( pressed && ev.getAction() == MotionEvent.ACTION_UP )
		{
			// A release selects only if the finger never left the slop. Clearing pressed sends the
			// next ACTION_UP to the base class.
			host.setEndIndex(selectedIndex);
			sendHostCommand(4);
			Analytics.logClick();
			pressed = false;
			return true;
		}
		return super.dispatchTouch(ev);
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void activate()
	{
		host.getTextPanel().showMapLayout();
		hitArea.updateSelection();
	}

	@Override
	public void deactivate()
	{
	}

	@Override
	public void pauseRecording()
	{
		sendHostCommand(6);
	}

	@Override
	public void resumeRecording()
	{
		setPlaybackFlag(false);
	}

	@Override
	public boolean isMapMode()
	{
		return false;
	}
}
