/*
 * Exposes drawable ids from R.drawable as testdrive constants: a frame icon, six menu icons named
 * by position, online and offline icons, and voice on and off icons.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Drawable ids of the DynamicDrive icons and gauge textures.
 */
public final class IconIds
{
    public static final int frameIcon = R.drawable.frameIcon;
    /**
     * The six menu_icon ids carry the same position suffixes as the menu_text string ids in
     * StringIds, so each icon pairs with its text by name.
     */
    public static final int menu_icon_bottom_center = R.drawable.menu_icon_bottom_center;
    public static final int menu_icon_bottom_left = R.drawable.menu_icon_bottom_left;
    public static final int menu_icon_bottom_right = R.drawable.menu_icon_bottom_right;
    public static final int menu_icon_top_center = R.drawable.menu_icon_top_center;
    public static final int menu_icon_top_left = R.drawable.menu_icon_top_left;
    public static final int menu_icon_top_right = R.drawable.menu_icon_top_right;
    public static final int offlineIcon = R.drawable.offlineIcon;
    public static final int onlineIcon = R.drawable.onlineIcon;
    public static final int voiceOff = R.drawable.voiceOff;
    public static final int voiceOn = R.drawable.voiceOn;
}
