/*
 * Minimal mode with only the zoom and back touch controls; it hides the bar buttons on activation,
 * and the only action it answers is the menu button, which sends command 3.
 */
package com.valdatia.trackdrive.mapmode;

public class SimpleState extends ViewMode
{

	public SimpleState(String name, ModeHost host)
	{
		super(name, host);

		addTouchOverlay(host.getRoute().getZoomControl());
		addTouchOverlay(host.getRoute().getBackControl());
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
		sendHostCommand(3);
	}

	@Override
	public void resume()
	{}

	@Override
	public void activate()
	{
		// The info and menu buttons stay as the previous layout left them.
		host.getTextPanel().hideAllButtons();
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
