/*
 * Names one fixed style constant and the dialog theme id from the app's generated resource class.
 */
package app.ui2;

import com.valdatia.drivedeck.home.R;

public final class StyleIds {
    public static final int style = 2131624099;
    public static final int dialogTheme = R.style.dialogTheme;
}
