/*
 * Copies the generated infoTitle, ok, stateOff and stateOn string ids into constants of this
 * package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class StringIds {
	public static final int infoTitle = R.string.infoTitle;
	public static final int ok = R.string.ok;
	public static final int stateOff = R.string.stateOff;
	public static final int stateOn = R.string.stateOn;
}
