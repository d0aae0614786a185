/*
 * Re-exports the generated id of the menu's preference XML resource.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Menue (Preference-XML) von CoreDrive.
 */
public final class MenuIds
{
	public static final int customMenu = R.xml.customMenu;
}
