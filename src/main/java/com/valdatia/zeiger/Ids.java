/*
 * Exposes the CoreDrive screens' view ids as constants of this package, each taken one to one from
 * the generated resource class of com.valdatia.drivedeck.home. The resource build assigns the
 * values, so code should rely only on which id is which, never on their size or order.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * View-Ids der CoreDrive-Bildschirme.
 */
public final class Ids
{
	public static final int bannerContainer = R.id.bannerContainer;
	public static final int bannerText = R.id.bannerText;
	public static final int menuButton = R.id.menuButton;
	public static final int multiButton = R.id.multiButton;
	public static final int zifferblatt = R.id.zifferblatt;
	public static final int typeContainer = R.id.typeContainer;
	public static final int backButton = R.id.backButton;
	public static final int singleViewButton = R.id.singleViewButton;
	public static final int slot1 = R.id.slot1;
	public static final int slot2 = R.id.slot2;
	public static final int slot3 = R.id.slot3;
	public static final int slot4 = R.id.slot4;
	public static final int slot5 = R.id.slot5;
	public static final int slot6 = R.id.slot6;
}
