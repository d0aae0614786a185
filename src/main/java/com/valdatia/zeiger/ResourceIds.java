/*
 * Re-exports one generated color id, which callers still resolve to a color value.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Farbe fuer hervorgehobene Eintraege und Fortschrittsboegen.
 */
public final class ResourceIds
{
	public static final int highlight = R.color.highlight;
}
