/*
 * Copies the generated selected colour id into a constant of this package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class ColorIds {
	public static final int selected = R.color.selected;
}
