/*
 * Exposes the layout ids of the DynamicDrive screens, copied from R.layout, for the screens that
 * inflate them.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Layout ids of the DynamicDrive screens.
 */
public final class LayoutIds
{
    public static final int analyse = R.layout.analyse;
    public static final int archivLayout = R.layout.archivLayout;
    /**
     * archivRow is a separate layout from archivLayout, so list rows and the screen that holds
     * them are inflated from different ids.
     */
    public static final int archivRow = R.layout.archivRow;
    public static final int challengeLayout = R.layout.challengeLayout;
    public static final int dynamicDriveLayout = R.layout.dynamicDriveLayout;
    public static final int layoutMain = R.layout.layoutMain;
    public static final int measurementLayout = R.layout.measurementLayout;
    public static final int vergleichLayout = R.layout.vergleichLayout;
}
