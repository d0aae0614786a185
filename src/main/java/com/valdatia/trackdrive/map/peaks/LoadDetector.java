package com.valdatia.trackdrive.map.peaks;

public class LoadDetector {
	/** time-stamp when recording was started */
	private final long startTime;
	/** peak value */
	private float peak = 0f;
	/** Index of peak value */
	private int peakIndex = -1;
	public LoadDetector(long time){
		startTime = time;
	}

	private PeakMarker createMarker(){
		return new PeakMarker(peakIndex,1,peak,0,startTime);
	}
	
	protected PeakMarker detect(float load, final int count) {
		// A negative load returns null and leaves the state untouched.
		if( load < 0 ) return null;
		PeakMarker marker = null;
		// A peak opens above 50 and closes once the load drops more than 2 below it. A peak of 80
		// closes at 77.9.
		if (load > peak && load > 50) {
			peak = load;
			peakIndex = count;
		} else if( peakIndex < 0){
			// no peak pending
			peak = load;
		} else if( load < peak - 2 && peakIndex != -1 ){
			// Hysteresis test
			marker = createMarker();
			peak = load;
			peakIndex = -1;
		}
		return marker;
	}
	
	
}
