/*
 * Exposes ids of R.xml resources, despite the class name: each value names an XML menu file, not a
 * string.
 */
package com.valdatia.testdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Menu preference screens passed to CustomMenuActivity.
 */
public final class TitleIds
{
    /**
     * XML resource ids are read with Resources.getXml, not getString.
     */
    public static final int accelerationMenu = R.xml.accelerationMenu;
    public static final int analyse_menu = R.xml.analyse_menu;
    public static final int challengeMenu = R.xml.challengeMenu;
    public static final int comparison = R.xml.comparison;
    public static final int decelerationMenu = R.xml.decelerationMenu;
    public static final int dynamicDrive = R.xml.dynamicDrive;
    public static final int elasticityMenu = R.xml.elasticityMenu;
    public static final int menuTitle = R.xml.menuTitle;
    public static final int quarterMileMenu = R.xml.quarterMileMenu;
}
