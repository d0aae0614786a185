/*
 * Exposes colour ids from R.color for the graph series, a line colour and a fill colour per
 * quantity, plus one highlight colour.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Colour ids of the graph series and highlights.
 */
public final class Colors
{
    public static final int accColor = R.color.accColor;
    public static final int accFillColor = R.color.accFillColor;
    /**
     * colorHighlight is a separate resource from ColorIds.highlight and ColorIds.textHighlight in
     * this package, and each resolves independently.
     */
    public static final int colorHighlight = R.color.colorHighlight;
    public static final int kmhColor = R.color.kmhColor;
    public static final int kmhFillColor = R.color.kmhFillColor;
    public static final int rpmColor = R.color.rpmColor;
    public static final int rpmFillColor = R.color.rpmFillColor;
    public static final int streckeColor = R.color.streckeColor;
    public static final int streckeFillColor = R.color.streckeFillColor;
}
