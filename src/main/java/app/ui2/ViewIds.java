/*
 * Text view ids inside the two toast layouts, one id for each layout.
 */
package app.ui2;

import com.valdatia.drivedeck.home.R;

/**
 * View ids inside the toast layouts.
 */
public final class ViewIds {
    public static final int largeToastText = R.id.largeToastText;
    public static final int toastText = R.id.toastText;
}
