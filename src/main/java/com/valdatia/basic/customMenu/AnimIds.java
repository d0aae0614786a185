/*
 * Copies the generated menuEnter and menuExit animation ids into constants of this package.
 */
package com.valdatia.basic.customMenu;

import com.valdatia.drivedeck.home.R;

public final class AnimIds {
	public static final int menuEnter = R.anim.menuEnter;
	public static final int menuExit = R.anim.menuExit;
}
