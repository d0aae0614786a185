/*
 * Exposes two styleable attribute arrays from R.styleable; each field refers to the same array
 * object, not to a copy.
 */
package com.valdatia.commons;

import com.valdatia.drivedeck.home.R;

public final class StyleableIds
{
    public static final int[] customMenu = R.styleable.customMenu;
    public static final int[] com_valdatia_commons = R.styleable.com_valdatia_commons;
}
