/*
 * Draws a horizontal playback bar with a draggable marker, the elapsed time to its left and the
 * distance covered to its right, and lets the user seek by dragging. While not dragging, draw()
 * takes the marker position from the playback clock and the distance at the data source's current
 * sample; while dragging it derives sample, time and distance from the marker instead. A press
 * inside the taller grab rectangle pauses playback, moves update the marker, and release seeks to
 * the finger's fraction of the bar. The constructor sets a gradient shader on the shared theme
 * paint, which changes that paint for all its users.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.n.TrackPosition;

import app.lifecycle.AppBase;

public class PlaybackSlider extends TouchOverlay2 {

	private boolean dragging;

	private final Rect trackRect; // the rectangle around the whole track
	private final Rect dragRect; // this rectangle is used to 'grab' the slider
	private final int markerHalfWidth, markerHalfHeight;
	private final int textX, textY;
	private final int textRightX;
	private final LinearGradient gradient;
	private float position = 0.0f; // slider position, 0.0 to 1.0
	private final float trackLength;
	private final int screenWidth2; // screen width

	/** cumulated distances per trackpoint */
	private float[] cumulativeDistances;

	TrackSession track;
	TrackPosition dataSource;

	public PlaybackSlider(TrackSession to, TrackPosition src) {
		super();
		track = to;
		dataSource = src;

		screenWidth2 = DisplayStyles.displayWidth;

		trackRect = new Rect((int) (DisplayStyles.displayWidth * 0.2),
				(int) (DisplayStyles.screenWidth * 0.78),
				(int) (DisplayStyles.displayWidth * 0.8),
				(int) (DisplayStyles.screenWidth * 0.83));
		dragRect = new Rect((int) (DisplayStyles.displayWidth * 0.2),
				(int) (DisplayStyles.screenWidth * 0.75),
				(int) (DisplayStyles.displayWidth * 0.8),
				(int) (DisplayStyles.screenWidth * 0.85));
		trackLength = trackRect.right - trackRect.left;
		markerHalfWidth = (int) (DisplayStyles.displayWidth * 0.01);
		markerHalfHeight = (int) (DisplayStyles.screenWidth * 0.01);

		// textX is midway between the screen edge and the bar's left end; textRightX is midway
		// across the gap to the right of the bar.
		textX = trackRect.left / 2;
		// The baseline sits three quarters of the way down the bar.
		textY = trackRect.top + ((trackRect.bottom - trackRect.top) * 3) / 4;
		textRightX = trackRect.right + (screenWidth2 - trackRect.right) / 2;

		gradient = new LinearGradient(trackRect.left, trackRect.top,
				trackRect.right, trackRect.top, new int[] { 0xEEFFCC33,
						0xFFFFEEAA, 0xEEFFCC33 }, new float[] { 0.0f, 0.5f,
						1.0f }, Shader.TileMode.CLAMP);
		DisplayStyles.themeColorPaint.setShader(gradient);

		// calculate cumulative distances - sum up distances
		cumulativeDistances = new float[to.getSampleCount()];
		// Element 0 stays 0 and each entry holds the running sum of to.distances up to i. For
		// example, [x, 2, 3] gives [0, 2, 5].
		for (int i = 1; i < cumulativeDistances.length; i++) {
			cumulativeDistances[i] = cumulativeDistances[i - 1]
					+ to.distances[i];
		}
	}

	/**
	 * duration is in seconds: 9300 gives "2h 35min" with seconds dropped, 750 gives "12min 30s",
	 * 45 gives "45s".
	 */
	private String formatDuration(long duration) {
		StringBuilder result = new StringBuilder();

		if (duration >= 3600) { // display hours and minutes, format:
								// "2h 34min"

			result.append(Long.toString(duration / 3600) + "h "
					+ Long.toString((duration % 3600) / 60) + "min");

		} else if (duration >= 60) { // display minutes and seconds, format:
										// "12min 32s"
			result.append(Long.toString(duration / 60) + "min ");
			result.append(Long.toString(duration % 60) + "s");

		} else {
			result.append(Long.toString(duration) + "s"); // just display the
															// seconds
		}

		return result.toString();
	}

	/**
	 * Maps a screen x to its share of the bar, clamped to 0..1; with the bar from 200 to 800, x =
	 * 350 gives 0.25 and x = 900 gives 1.
	 */
	private float fractionForX(int x) {
		float fraction = (x - trackRect.left) / trackLength;

		if (fraction < 0.0f) {
			fraction = 0.0f;
		}
		if (fraction > 1.0f) {
			fraction = 1.0f;
		}

		return fraction;
	}

	/**
	 * Inverse of fractionForX: position 0.25 on a bar from 200 to 800 gives x = 350.
	 */
	private int cursorX() {
		return (int) (trackLength * position) + trackRect.left;
	}

	@Override
	public void draw(Canvas canvas) {
		long duration;
		float distance = 0;
		if (dragging) {
			// Scales position onto sample indices 0..count-1, so position 1 hits the last sample;
			// with 101 samples, 0.5 gives index 50. Sample times are divided by 1000 to give the
			// seconds formatDuration expects.
			final int index = (int) (position * (track.getSampleCount() - 1));
			duration = (track.times[index] - track.times[0]) / 1000;
			distance = cumulativeDistances[index];
		} else {
			// Outside a drag, position follows the playback clock so the marker moves with
			// playback; getTime() divided by 1000 gives seconds here too.
			position = (float) track.playback.getTime()
					/ track.playback.getLength();
			duration = track.playback.getTime() / 1000;
			distance = cumulativeDistances[dataSource.getIndex()];
		}

		// A black band across the full width behind the bar, then the gradient bar, then the
		// marker outline reaching markerHalfHeight above and below it.
		canvas.drawRect(0, trackRect.top, screenWidth2, trackRect.bottom,
				DisplayStyles.blackPaint);
		canvas.drawRect(trackRect.left, trackRect.top, trackRect.right,
				trackRect.bottom, DisplayStyles.themeColorPaint);
		canvas.drawRect(cursorX() - markerHalfWidth, trackRect.top
				- markerHalfHeight, cursorX() + markerHalfWidth,
				trackRect.bottom + markerHalfHeight,
				DisplayStyles.blackStrokePaint);

		canvas.drawText(formatDuration(duration), textX, textY,
				DisplayStyles.whiteTextPaint2);
		canvas.drawText(AppBase.getPrefs().units.formatDistance(distance)
				+ " " + AppBase.getPrefs().units.getDistanceAbbrev(distance),
				textRightX, textY, DisplayStyles.whiteTextPaint2);

	}

	@Override
	public boolean onTouchDown(int x, int y) {
		if (dragRect.contains(x, y)) {
			dragging = true;

			track.playback.pause();
			return true;
		} else
			return false;
	}

	@Override
	public void onTouchMove(int x, int y) {
		if (dragging) {
			// Clamped to 0..1 like fractionForX so the marker never leaves the bar.
			position = (x - trackRect.left) / trackLength;
			if (position < 0) {
				position = 0;
			}
			if (position > 1) {
				position = 1;
			}
		}
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		if (dragging) {
			// Seeks with the release x, clamped by fractionForX; clearing dragging afterwards
			// makes draw() follow playback again.
			track.playback.seek(fractionForX(x));

			dragging = false;
			return true;
		} else
			return false;
	}
}
