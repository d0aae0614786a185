/*
 * Declares starting, pausing, resuming and stopping a recording, plus resetting the track.
 */
package com.valdatia.trackdrive.n;

public interface RecordingControls {

	boolean isRecording();

	void resetTrack();

	void startRecording();

	void resumeRecording();

	void pauseRecording();

	void stopRecording();
}
