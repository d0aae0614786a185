/*
 * Exposes two highlight colour ids from R.color as testdrive constants, to be resolved into
 * colours through Resources.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Colour ids of the DynamicDrive highlights.
 */
public final class ColorIds
{
    public static final int highlight = R.color.highlight;
    public static final int textHighlight = R.color.textHighlight;
}
