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
}
