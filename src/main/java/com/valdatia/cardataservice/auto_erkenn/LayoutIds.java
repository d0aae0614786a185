/*
 * Copies the generated gangErkennung layout id into a constant of this package.
 */
package com.valdatia.cardataservice.auto_erkenn;

import com.valdatia.drivedeck.home.R;

/**
 * Layout of the gear detection screen.
 */
public final class LayoutIds {
	public static final int gangErkennung = R.layout.gangErkennung;
}
