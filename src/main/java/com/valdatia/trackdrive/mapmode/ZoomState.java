/*
 * Zoom mode that draws the route, path and track overlays, plus the data overlay unless gpsOnly,
 * and takes touches through the zoom panel. activate hides the tabs and image buttons, makes info
 * invisible, marks the menu active and turns on gestures and the map zoom controls. resume undoes
 * each of these steps. The menu button sends command 4.
 */
package com.valdatia.trackdrive.mapmode;

import com.valdatia.trackdrive.overlay.MapRouteOverlay;

public class ZoomState extends ViewMode
{

	/** das Routen-Overlay */
	private MapRouteOverlay hitArea;

	public ZoomState(String name, ModeHost host)
	{

		super(name, host);

		hitArea = (MapRouteOverlay) host.getRoute().getRouteOverlay();
		addOverlay(hitArea);

		addOverlay(host.getRoute().getPathOverlay());
		addOverlay(host.getRoute().getTrackOverlay());
		if( !host.getSettings().gpsOnly ) addOverlay(host.getRoute().getDataOverlay());
		addTouchOverlay(host.getRoute().getZoomPanel());
	}

	@Override
	public void stopRecording()
	{}

	@Override
	public void startRecording()
	{}

	@Override
	public void resetTrack()
	{
		sendHostCommand(4);
	}

	@Override
	public void resume()
	{
		host.getTextPanel().showInfoButton();
		host.getTextPanel().setMenuButtonInactive();

		host.getGestureLayer().setEnabled(false);
		host.getMapView().disableZoomControls();
	}

	@Override
	public void activate()
	{
		host.getTextPanel().hideAllWithInfo();
		host.getTextPanel().setMenuButtonActive();

		host.getGestureLayer().setEnabled(true);
		host.getMapView().enableZoomControls();
	}

	@Override
	public void pauseRecording()
	{}

	@Override
	public void resumeRecording()
	{}

	@Override
	public boolean isMapMode()
	{
		return false;
	}
}
