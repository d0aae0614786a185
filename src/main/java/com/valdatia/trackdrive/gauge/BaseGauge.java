/*
 * Abstract overlay gauge that is fed each frame through update with a session, a sample index and
 * a blend fraction.
 */
package com.valdatia.trackdrive.gauge;

import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

public abstract class BaseGauge extends TouchOverlay2 {
	public abstract void showInfo(PeakMarker marker);
	/**
	 * Linear blend between two samples: lerp(0.25, 10, 30) gives 15.
	 */
	protected float lerp(float fac, float from, float to){
	    if (fac==0f) return from;
	    return from + (to-from)*fac; 
	}
	public abstract void update(TrackSession data, int iN, float fac);
}
