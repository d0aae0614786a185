package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Bilder der Zifferblaetter, Tasten und des Popups.
 */
public final class DrawableIds
{
	public static final int backButtonNormal = R.drawable.backButtonNormal;
	public static final int backButtonPressed = R.drawable.backButtonPressed;
	public static final int brandBlack = R.drawable.brandBlack;
	public static final int brandDefault = R.drawable.brandDefault;
	public static final int brandWhite = R.drawable.brandWhite;
	public static final int buttonBackground = R.drawable.buttonBackground;
	public static final int dialBackground = R.drawable.dialBackground;
	public static final int dialCenter = R.drawable.dialCenter;
	public static final int dialDefault = R.drawable.dialDefault;
	public static final int dialWhite = R.drawable.dialWhite;
	public static final int glassDefault = R.drawable.glassDefault;
	public static final int glassWhite = R.drawable.glassWhite;
	public static final int hubDefault = R.drawable.hubDefault;
	public static final int hubWhite = R.drawable.hubWhite;
	public static final int labelDefault = R.drawable.labelDefault;
	public static final int labelWhite = R.drawable.labelWhite;
	public static final int logoAlternate = R.drawable.logoAlternate;
	public static final int logoDefault = R.drawable.logoDefault;
	public static final int numbers27Black = R.drawable.numbers27Black;
	public static final int numbers27Default = R.drawable.numbers27Default;
	public static final int numbers27White = R.drawable.numbers27White;
	public static final int numbers28Black = R.drawable.numbers28Black;
	public static final int numbers28Default = R.drawable.numbers28Default;
	public static final int numbers28White = R.drawable.numbers28White;
	public static final int numbers37Black = R.drawable.numbers37Black;
	public static final int numbers37Default = R.drawable.numbers37Default;
	public static final int numbers37White = R.drawable.numbers37White;
	public static final int numbers47Black = R.drawable.numbers47Black;
	public static final int numbers47Default = R.drawable.numbers47Default;
	public static final int numbers47White = R.drawable.numbers47White;
	public static final int numbers48Black = R.drawable.numbers48Black;
	public static final int numbers48Default = R.drawable.numbers48Default;
	public static final int numbers48White = R.drawable.numbers48White;
	public static final int numbersBlack = R.drawable.numbersBlack;
	public static final int numbersDefault = R.drawable.numbersDefault;
	public static final int numbersWhite = R.drawable.numbersWhite;
	public static final int popupBackground = R.drawable.popupBackground;
	public static final int rimDefault = R.drawable.rimDefault;
	public static final int rimWhite = R.drawable.rimWhite;
	public static final int settingsButton = R.drawable.settingsButton;
	public static final int settingsButtonPressed = R.drawable.settingsButtonPressed;
	public static final int subDialDefault = R.drawable.subDialDefault;
	public static final int subDialWhite = R.drawable.subDialWhite;
}
