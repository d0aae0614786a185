/*
 * View mode that mirrors recording controls on the trip info panel: pause, resume, stop and start
 * set panel modes 1 to 4 and highlight the first to fourth tab, while resume resets the tab colors
 * and sets mode 0.
 */
package com.valdatia.trackdrive.mapmode;

import com.valdatia.trackdrive.display.TripInfoPanel;

public class RecordingMode extends ViewMode {
	TripInfoPanel recordingPanel;

	public RecordingMode(String label, ModeHost host) {
		super(label, host);

		recordingPanel = (TripInfoPanel) host.getRoute().getInfoLayer();
	}

	@Override
	public void resume() {		
		host.getTextPanel().resetTabColors();
		recordingPanel.setMode(0);
	}
	
	@Override
	public void stopRecording() {
		recordingPanel.setMode(3);
		host.getTextPanel().highlightThirdTab();
	}

	@Override
	public void startRecording() {
		recordingPanel.setMode(4);
		host.getTextPanel().highlightFourthTab();
	}

	@Override
	public void pauseRecording() {
		recordingPanel.setMode(1);
		host.getTextPanel().highlightFirstTab();
	}

	@Override
	public void resumeRecording() {
		recordingPanel.setMode(2);
		host.getTextPanel().highlightSecondTab();
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void resetTrack() {
		notifyHostUpdate();
	}
	
	@Override
	public void activate() {
		// replaying is the flag shared by all view modes and set through setPlaybackFlag, so the
		// panel reflects the last playback request made in any mode.
		recordingPanel.setActive(replaying);
		recordingPanel.setMode(1);
		
		host.getTextPanel().showGpsLayout(host.getSettings().car);
		
		host.startStatsTask();		
		
		host.getTextPanel().highlightFirstTab();
	}
}
