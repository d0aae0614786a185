/*
 * Copies the generated dialogTheme style id into a constant of this package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class StyleIds {
	public static final int dialogTheme = R.style.dialogTheme;
}
