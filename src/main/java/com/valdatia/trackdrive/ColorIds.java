/*
 * Copies colour ids from the R class of com.valdatia.drivedeck.home into one TrackDrive class, one
 * constant per colour.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Colour resource ids of the TrackDrive screens.
 */
public final class ColorIds {
    public static final int accent = R.color.accent;
    public static final int accentGradientEnd = R.color.accentGradientEnd;
    public static final int pressedText = R.color.pressedText;
    public static final int theme = R.color.theme;
    public static final int tab_highlight = R.color.tab_highlight;
    public static final int routeColor = R.color.routeColor;
    public static final int track_line = R.color.track_line;
    /**
     * series1 to series3 here are colour resources; RunData holds xml resources with the same
     * names, which are separate ids.
     */
    public static final int series1 = R.color.series1;
    public static final int series2 = R.color.series2;
    public static final int series3 = R.color.series3;
}
