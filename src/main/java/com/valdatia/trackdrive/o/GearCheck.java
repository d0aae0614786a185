/*
 * Maps gear numbers 1 to 6 onto six assistant boolean preferences and returns the chosen
 * preference's current value. Zero, negative numbers, 7 or any other value yield false without
 * reading a preference.
 */
package com.valdatia.trackdrive.o;

import app.prefs.PrefEntry;
import app.prefs.Prefs;

public class GearCheck {
	/**
	 * @return the setting for the values 1 to 6, false for any other value
	 */
	public static boolean isGearEnabled(int gear){
		PrefEntry.BoolPref g= null;
		switch( gear ){
		case 1: g= Prefs.TdPrefs.TdAssistPrefs.fhrSpeed; break;
		case 2: g= Prefs.TdPrefs.TdAssistPrefs.fhrRpm; break;
		case 3: g= Prefs.TdPrefs.TdAssistPrefs.fhrPower; break;
		case 4: g= Prefs.TdPrefs.TdAssistPrefs.fhrLateral; break;
		case 5: g= Prefs.TdPrefs.TdAssistPrefs.fhrAccel; break;
		case 6: g= Prefs.TdPrefs.TdAssistPrefs.fhrBrakeV; break;
		default: return false;
		}
		return g.getValue();
	}
}
