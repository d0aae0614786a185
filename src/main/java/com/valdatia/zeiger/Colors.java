package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Farben der CoreDrive-Bildschirme.
 */
public final class Colors
{
	public static final int highlight = R.color.highlight;
}
