/*
 * Copies the generated checkbox, customMenu and seekbarCheck layout ids into constants of this
 * package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class LayoutIds {
	public static final int checkbox = R.layout.checkbox;
	public static final int customMenu = R.layout.customMenu;
	public static final int seekbarCheck = R.layout.seekbarCheck;
}
