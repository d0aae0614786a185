/*
 * Layout ids of customDialog and popupMessage, equal to the R.layout entries of the same names.
 */
package app.ui;

import com.valdatia.drivedeck.home.R;

/**
 * Layout resource ids of the dialog and popup helpers.
 */
public final class LayoutIds {
    public static final int customDialog = R.layout.customDialog;
    public static final int popupMessage = R.layout.popupMessage;
}
