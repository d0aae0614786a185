/*
 * Re-exports the currencyUnits array id from the R class of com.valdatia.drivedeck.home under a
 * TrackDrive class.
 */
package com.valdatia.trackdrive;

import com.valdatia.drivedeck.home.R;

/**
 * Array resource ids of the TrackDrive screens.
 */
public final class ArrayRes {
    public static final int currencyUnits = R.array.currencyUnits;
}
