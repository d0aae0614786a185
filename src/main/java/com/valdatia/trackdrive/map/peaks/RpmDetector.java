package com.valdatia.trackdrive.map.peaks;

public class RpmDetector {
	/** time-stamp when recording was started */
	 private final long startTime;
	/** maximum of rpm */
	 private float peak = 0f;
	/** index of peak in arrays */
	 private int peakIndex = -1;
	
	public RpmDetector(long time){
		startTime = time;
	}
	
	private PeakMarker createMarker() {
		return  new PeakMarker(peakIndex,2,peak,0,startTime);
	}
	
	protected PeakMarker detect(float rpm, final int count) {
		// A negative rpm returns null and leaves the state untouched.
		if( rpm < 0 ) return null;
		PeakMarker marker = null;
		// A peak opens above 2000 and closes once rpm is more than 100 below it. A peak of 4500
		// closes at 4399.
		if (rpm > peak && rpm > 2000) {
			peak = rpm;
			peakIndex = count;
		} else if( peakIndex < 0 ){
			// no peak pending
			peak = rpm;
		} else if( rpm < peak - 100 && peakIndex != -1 ){
			// Hysteresis test
			marker = createMarker();
			peak = rpm;
			peakIndex = -1;
		}
		
		return marker;
	}
	
}
