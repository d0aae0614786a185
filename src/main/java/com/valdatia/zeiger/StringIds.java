/*
 * Re-exports four generated string ids; callers resolve each id through resources to get its text.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Texte der Anzeigen und der Datentyp-Auswahl.
 */
public final class StringIds
{
	public static final int unnamed = R.string.unnamed;
	public static final int cancel = R.string.cancel;
	public static final int noDataType = R.string.noDataType;
	public static final int toggleTitle = R.string.toggleTitle;
}
