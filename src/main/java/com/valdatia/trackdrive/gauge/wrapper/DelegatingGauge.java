/*
 * Adapts any overlay to the gauge type by forwarding draw and the three touch callbacks to the
 * wrapped view and returning its results.
 */
package com.valdatia.trackdrive.gauge.wrapper;

import android.graphics.Canvas;

import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.gauge.BaseGauge;
import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

/**
 * This class wraps a {@link TouchOverlay2} as a {@link BaseGauge}, delegating draw, touch events
 */
public class DelegatingGauge extends BaseGauge {
	TouchOverlay2 view;

	public DelegatingGauge(TouchOverlay2 delegate){
		view = delegate;
	}
	@Override
	public void draw(Canvas canvas) {
		view.draw(canvas);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		return view.onTouchDown(x, y);
	}

	@Override
	public void onTouchMove(int x, int y) {
		view.onTouchMove(x, y);
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		return view.onTouchUp(x, y);
	}
	/**
	 * update and showInfo do nothing, so the wrapped view receives no session data or markers
	 * through this gauge.
	 */
	@Override
	public void update(TrackSession data, int iN, float fac) {}
	@Override
	public void showInfo(PeakMarker marker) {}

}
