/*
 * Exposes the string resource ids of the vehicle recognition screens as constants of this package,
 * each copied from R.string. The fields hold ids, not texts, so a caller resolves each one through
 * Resources or a Context to get the text in the current locale.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu;

import com.valdatia.drivedeck.home.R;

/**
 * Texts of the vehicle recognition screens, their panels and pickers.
 */
public final class Strings {
	public static final int invalidDisplacement = R.string.invalidDisplacement;
	public static final int backNotAllowed = R.string.backNotAllowed;
	public static final int noCarSelected = R.string.noCarSelected;
	public static final int gearsUnknown = R.string.gearsUnknown;
	public static final int gearPopupTitle = R.string.gearPopupTitle;
	public static final int gearPopupText = R.string.gearPopupText;
	public static final int gearsAutomatic = R.string.gearsAutomatic;
	public static final int gearsSemiAutomatic = R.string.gearsSemiAutomatic;
	public static final int gearsManual = R.string.gearsManual;
	public static final int atLabel = R.string.atLabel;
	public static final int vehicleTitle = R.string.vehicleTitle;
	public static final int proOnly = R.string.proOnly;
	public static final int databaseTitle = R.string.databaseTitle;
	public static final int noPetrolEngines = R.string.noPetrolEngines;
	public static final int noDieselEngines = R.string.noDieselEngines;
	public static final int petrol = R.string.petrol;
	public static final int diesel = R.string.diesel;
	/**
	 * automaticGears and manualGears are separate resources from gearsAutomatic and gearsManual
	 * above, and each one resolves to its own text.
	 */
	public static final int automaticGears = R.string.automaticGears;
	public static final int manualGears = R.string.manualGears;
}
