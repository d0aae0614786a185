package com.valdatia.trackdrive.n;

/**
 * A named timer that can be started, stopped, reset and read.
 */
public interface TrackTimer {
	public void start();
	
	public void stop();
	public void reset();
	public long getElapsed();
	public String getName();
	/** Uhrzeit (ms seit 1970), zu der die laufende Aufnahme begann */
	public long getStartTime();
}
