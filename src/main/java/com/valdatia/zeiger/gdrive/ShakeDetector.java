package com.valdatia.zeiger.gdrive;

import android.hardware.SensorManager;

import app.ui2.Analytics;

/**
 * Utility tracking shocks.
 * <p>
 * Triggers a shake event for strong horizontal acceleration, more often the stronger it gets.
 */
public class ShakeDetector {

	/**
	 * Starting from construction time means nothing triggers within the first interval.
	 */
	private long lastTriggerTime = System.currentTimeMillis();
	private boolean enabled = true;

	/**
	 * Submit a sample for shock detection.
	 *
	 * @param horizontalAccel_m_s2 Acceleration on the X/Y plane (2D) in m/s^2.
	 */
	public void onAccelerationSample(float horizontalAccel_m_s2) {
		if (!enabled) return;
		float horizontalG = Math.abs(horizontalAccel_m_s2 / SensorManager.GRAVITY_EARTH);
		if (horizontalG < 0.4f) return;
		// The minimum gap shrinks as force grows: 0.4 g needs more than 500 ms, while 2 g needs
		// only 100 ms.
		if (System.currentTimeMillis() - lastTriggerTime > 200f / horizontalG) {
			Analytics.playBeep();
			lastTriggerTime = System.currentTimeMillis();
		}
	}
}
