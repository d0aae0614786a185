/*
 * Passes touches to a track cursor: a down near the cursor claims the gesture, moves snap the
 * cursor to the finger, and a release reports consumed after a claimed down.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import com.valdatia.trackdrive.analysis.TrackCursor;

/**
 * Touch-Overlay, das Beruehrungen an einen TrackCursor weiterreicht
 */
public class TouchOverlay extends TouchOverlay2 {
	TrackCursor handler;

	private boolean pressed = false;

	public TouchOverlay(TrackCursor handler) {
		this.handler = handler;
	}

	@Override
	public void draw(Canvas c) {

	}

	@Override
	public boolean onTouchDown(int x, int y) {
		if (handler.isNear(x, y)){
			pressed = true;
			return true;
		}
		return false;
	}

	@Override
	public void onTouchMove(int x, int y) {
		handler.snapTo(x, y);
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if (pressed)
			return true;
		return false;
	}

}
