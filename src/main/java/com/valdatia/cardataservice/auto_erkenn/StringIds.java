/*
 * Copies the generated string ids used by this screen into constants of this package.
 */
package com.valdatia.cardataservice.auto_erkenn;

import com.valdatia.drivedeck.home.R;

/**
 * Texts of the gear detection screen and its steps.
 */
public final class StringIds {
	/**
	 * Resource names share one app-wide table, so title and the other generic names are the app's
	 * single entries under those names.
	 */
	public static final int title = R.string.title;
	public static final int abort = R.string.abort;
	public static final int configure = R.string.configure;
	public static final int instructions = R.string.instructions;
	public static final int samplePrompt = R.string.samplePrompt;
	public static final int unit = R.string.unit;
	public static final int detect_message = R.string.detect_message;
	public static final int detectionDone = R.string.detectionDone;
	public static final int gear = R.string.gear;
}
