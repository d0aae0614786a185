/*
 * Copies drawable ids from the R class of com.valdatia.drivedeck.home, in ASCII order of their
 * names (upper-case names first), so TrackDrive code refers to them without that R.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Drawable resource ids of the TrackDrive screens.
 */
public final class DrawableIds {
    /**
     * The imperial and metric backgrounds are two distinct drawables.
     */
    public static final int BACKGROUND_IMPERIAL = R.drawable.BACKGROUND_IMPERIAL;
    public static final int BACKGROUND_METRIC = R.drawable.BACKGROUND_METRIC;
    public static final int GAUGE_RING = R.drawable.GAUGE_RING;
    /**
     * NEEDLE and needle further down are two separate resources whose names differ only in case.
     */
    public static final int NEEDLE = R.drawable.NEEDLE;
    public static final int PROGRESS = R.drawable.PROGRESS;
    public static final int banner = R.drawable.banner;
    public static final int buttonBackground = R.drawable.buttonBackground;
    /**
     * Several drawables come in two-state pairs: checkbox_off/on, iconPrefOff/On, left_icon_off/on
     * and menu_button_active/inactive.
     */
    public static final int checkbox_off = R.drawable.checkbox_off;
    public static final int checkbox_on = R.drawable.checkbox_on;
    public static final int gaugeFrame = R.drawable.gaugeFrame;
    /**
     * gaugeIcon1 to gaugeIcon4 and smallIcon1 to smallIcon4 are numbered sets of four separate
     * drawables.
     */
    public static final int gaugeIcon1 = R.drawable.gaugeIcon1;
    public static final int gaugeIcon2 = R.drawable.gaugeIcon2;
    public static final int gaugeIcon3 = R.drawable.gaugeIcon3;
    public static final int gaugeIcon4 = R.drawable.gaugeIcon4;
    public static final int iconPrefOff = R.drawable.iconPrefOff;
    public static final int iconPrefOn = R.drawable.iconPrefOn;
    public static final int labelImage = R.drawable.labelImage;
    public static final int largeIcon = R.drawable.largeIcon;
    public static final int left_icon_off = R.drawable.left_icon_off;
    public static final int left_icon_on = R.drawable.left_icon_on;
    public static final int mediumIcon = R.drawable.mediumIcon;
    public static final int menuLeftIcon = R.drawable.menuLeftIcon;
    public static final int menuRightIcon = R.drawable.menuRightIcon;
    public static final int menuVideoIcon = R.drawable.menuVideoIcon;
    public static final int menu_button_active = R.drawable.menu_button_active;
    public static final int menu_button_inactive = R.drawable.menu_button_inactive;
    public static final int needle = R.drawable.needle;
    public static final int overlayBackground = R.drawable.overlayBackground;
    public static final int preview_bg = R.drawable.preview_bg;
    public static final int preview_bg_video = R.drawable.preview_bg_video;
    public static final int progress_bar = R.drawable.progress_bar;
    public static final int progress_drawable = R.drawable.progress_drawable;
    public static final int smallIcon1 = R.drawable.smallIcon1;
    public static final int smallIcon2 = R.drawable.smallIcon2;
    public static final int smallIcon3 = R.drawable.smallIcon3;
    public static final int smallIcon4 = R.drawable.smallIcon4;
    public static final int smallIconImage = R.drawable.smallIconImage;
}
