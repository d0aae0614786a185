/*
 * Gathers view id constants and the layout ids of the screens in one class, so callers need not
 * import the home module's R class.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

public final class IdRes {

    /**
     * These four ids are literal constants, unlike the layout ids below, which are copied from R.
     */
    public static final int id_a= 0x7f0b002d;
    public static final int id_b= 0x7f0b0083;
    public static final int id_c= 0x7f0b008b;
    public static final int id_d= 0x7f0b0090;

    // Layouts of the TrackDrive screens
    public static final int welcome_screen = R.layout.welcome_screen;
    public static final int trackdrive_main = R.layout.trackdrive_main;
    public static final int archiv_screen = R.layout.archiv_screen;
}
