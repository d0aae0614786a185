/*
 * Layout ids of largeToast and toast, equal to the R.layout entries of the same names.
 */
package app.ui2;

import com.valdatia.drivedeck.home.R;

/**
 * Layout resource ids of the toast helpers.
 */
public final class LayoutIds {
    public static final int largeToast = R.layout.largeToast;
    public static final int toast = R.layout.toast;
}
