/*
 * Holds xml resource ids copied from the R class of com.valdatia.drivedeck.home; every entry is an
 * R.xml resource, not only the menu files.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Menu XML of the TrackDrive screens, opened by CustomMenuActivity.
 */
public final class RunData {
    public static final int menu_welcome = R.xml.menu_welcome;
    public static final int menu_drive = R.xml.menu_drive;
    public static final int menu_playback = R.xml.menu_playback;
    /** The name "customMenu" is taken by another screen's menu. */
    public static final int customMenu = R.xml.td_menu_archive;
    /**
     * series1 to series3 here are xml resources, distinct from the colour ids of the same names in
     * ColorIds.
     */
    public static final int series1 = R.xml.series1;
    public static final int series2 = R.xml.series2;
    public static final int series3 = R.xml.series3;
    public static final int VIEW_EVENT = R.xml.VIEW_EVENT;
    public static final int MAP_EVENT = R.xml.MAP_EVENT;
    public static final int default_index = R.xml.default_index;
}
