package com.valdatia.trackdrive.map.peaks;

/**
 * Keeps one open peak per sign on two axes. A sign change drops the open peak of the other sign
 * without a marker.
 */
public class SwingDetector {
	
	/** time-stamp when recording was started */
	private final long startTime;
	/** negative peak on axis D */
	private float negPeakD = 0f;
	/** index of negPeakD */
	private int negPeakIndexD = -1;
	/** positive peak on axis D */
	private float posPeakD =0f;
	/** index of posPeakD */
	private int posPeakIndexD = -1;
	/** positive peak on axis F */
	private float posPeakF = 0f;
	/** index of posPeakF */
	private int posPeakIndexF = -1;
	/** negative peak on axis F */
	private float negPeakF = 0f;
	/** index of negPeakF */
	private int negPeakIndexF = -1;
	
	public SwingDetector(long time){
		startTime = time;
	}
	
	/**
	 * Detects swings on axis F.
	 * @param ay
	 * @param count
	 * @return marker of a finished peak, or null
	 */
	protected PeakMarker detectSwingOnF(float ay, final int count) {
		PeakMarker marker = null;
		if( ay <= 0 ) { // negative or zero: track the magnitude
			ay = Math.abs(ay);
			posPeakF = 0; // forget the positive peak
			posPeakIndexF = -1;
			// A peak opens above magnitude 3 and grows while values rise. It closes with a marker
			// when the value falls below half of it, so a peak of 8 at index 20 closes at 3.5 with
			// a marker for index 20.
			if(ay > negPeakF && ay > 3){
				negPeakF = ay;
				negPeakIndexF = count;
			}
			else if( negPeakIndexF < 0){
				// Without an open peak, the latest value is kept as the reference.
				negPeakF = ay;
			}
			else if( ay < negPeakF * 0.5f && negPeakIndexF != -1){
				// Negative F swings use type 6 and positive F swings type 5. Both D directions use
				// type 4.
				marker = new PeakMarker(negPeakIndexF,6,negPeakF,0,startTime);
				negPeakF = ay;
				negPeakIndexF = -1;
			}
		}
		else { // ay > 0
			negPeakF = 0;
			negPeakIndexF = -1;
			if(ay > posPeakF && ay > 3){
				posPeakF = ay;
				posPeakIndexF = count;
			}
			else if( posPeakIndexF < 0){
				posPeakF = ay;
			}
			else if( ay < posPeakF * 0.5f && posPeakIndexF != -1){
				marker = new PeakMarker(posPeakIndexF,5,posPeakF,0,startTime);
				posPeakF = ay;
				posPeakIndexF = -1;
			}
		}
		return marker;
	}
	/**
	 * Detects swings on axis D.
	 * Simple min/max approach.
	 */
	protected PeakMarker detectSwingOnD(float ax, final int count){
		PeakMarker marker = null;
		if( ax <= 0 ) {
			// negative Peak
			ax = Math.abs(ax);
			posPeakD = 0;posPeakIndexD = -1;
			if(ax > negPeakD && ax > 3 ){
				negPeakD = ax;
				negPeakIndexD = count;
			}
			else if( negPeakIndexD < 0){
				negPeakD = ax;
			}
			else if( ax < negPeakD * 0.5f && negPeakIndexD != -1){
				marker = new PeakMarker(negPeakIndexD,4,negPeakD,0,startTime);
				negPeakD = ax;
				negPeakIndexD = -1;
			}
		}
		else { // ax > 0
			negPeakD = 0;negPeakIndexD = -1;
			if(ax > posPeakD  && ax > 3){
				posPeakD = ax;
				posPeakIndexD = count;
			}
			else if( posPeakIndexD < 0){
				posPeakD = ax;
			}
			else if( ax < posPeakD * 0.5f && posPeakIndexD != -1){
				marker = new PeakMarker(posPeakIndexD,4,posPeakD,0,startTime);
				posPeakD = ax;
				posPeakIndexD = -1;
			}
		}
		return marker;
	}
}
