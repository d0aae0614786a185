/*
 * Exposes the layout resource ids of the vehicle recognition screens as constants of this package.
 * Each field holds the same value as the matching R.layout entry.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import com.valdatia.drivedeck.home.R;

/**
 * Layouts of the vehicle recognition screens and their panels.
 */
public final class Layouts {
	public static final int erkennung = R.layout.erkennung;
	public static final int manualEntry = R.layout.manualEntry;
	public static final int manualPanel = R.layout.manualPanel;
	public static final int namePanel = R.layout.namePanel;
	public static final int startPanel = R.layout.startPanel;
	public static final int wheelPanel = R.layout.wheelPanel;
}
