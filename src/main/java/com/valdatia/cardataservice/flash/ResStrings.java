/*
 * Exposes the string ids of the firmware flash screen, copied from R.string, as constants of this
 * package.
 */
package com.valdatia.cardataservice.flash;

import com.valdatia.drivedeck.home.R;

/**
 * Texts of the firmware flash screen.
 */
public final class ResStrings {
    public static final int flash_header = R.string.flash_header;
    public static final int flash_info = R.string.flash_info;
    public static final int flash_start = R.string.flash_start;
    public static final int flash_not_possible = R.string.flash_not_possible;
    /**
     * These are ids only; the texts are looked up at run time from the string resources.
     */
    public static final int flash_connecting = R.string.flash_connecting;
    public static final int flash_title = R.string.flash_title;
    public static final int flash_in_progress = R.string.flash_in_progress;
    public static final int flash_failed = R.string.flash_failed;
    public static final int flash_success = R.string.flash_success;
}
