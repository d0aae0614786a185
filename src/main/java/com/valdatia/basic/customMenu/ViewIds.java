/*
 * Copies the generated checkBox, okButton, seekBar and stateText view ids into constants of this
 * package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class ViewIds {
	public static final int checkBox = R.id.checkBox;
	public static final int okButton = R.id.okButton;
	public static final int seekBar = R.id.seekBar;
	public static final int stateText = R.id.stateText;
}
