/*
 * View ids inside the dialog and popup layouts. positiveButton reads R.id.positiveButton, the same
 * id as app.car.Ids.POSITIVE_BUTTON, so both constants find the same view.
 */
package app.ui;

import com.valdatia.drivedeck.home.R;

/**
 * View ids inside the dialog and popup layouts.
 */
public final class ViewIds {
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int dialogContent = R.id.dialogContent;
    public static final int positiveButton = R.id.positiveButton;
    public static final int negativeButton = R.id.negativeButton;
    public static final int neutralButton = R.id.neutralButton;
    public static final int popupText = R.id.popupText;
}
