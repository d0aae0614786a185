/*
 * Takes speed samples one at a time and returns a marker once a pending peak above 50 falls below
 * 70 percent of its value.
 */
package com.valdatia.trackdrive.map.peaks;

public class SpeedDetector {
	/** time-stamp when recording was started */
	 private final long startTime;
	/** peak maximum */
	 private float peak = 0f;
	/** array index of peak */
	 private int peakIndex = -1;
	 
	public SpeedDetector(long time){
		startTime = time;
	}
	
	private PeakMarker createMarker() {
		return new PeakMarker(peakIndex,3,peak,0,startTime);
	}
	
	protected PeakMarker detect(float speed, final int count) {
		if( speed < 0 ) return null;
		PeakMarker marker = null;
		if (speed > peak && speed > 50) {
			peak = speed;
			peakIndex = count;
		} else if( peakIndex < 0){
			// no peak pending
			peak = speed;
		} else if( speed < peak * 0.7f  && peakIndex != -1 ){
			// Example: a peak of 100 recorded at index 7 gives a marker for index 7 only once the
			// speed falls below 70. Tracking then restarts from that lower speed.
			marker = createMarker();
			peak = speed;
			peakIndex = -1;
		}
		return marker;
	}
}
