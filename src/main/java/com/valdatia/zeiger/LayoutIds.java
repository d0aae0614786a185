/*
 * Re-exports the generated layout id of one data-type row.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Layout einer Zeile der Datentyp-Auswahl.
 */
public final class LayoutIds
{
	public static final int dataTypeItem = R.layout.dataTypeItem;
}
