/*
 * Thin Dialog subclass whose two constructors pass straight to Dialog; the second adds a theme
 * resource for the window.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's own dialogs. They set their window up themselves; a theme is optional.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
