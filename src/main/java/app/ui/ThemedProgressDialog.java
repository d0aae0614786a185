/*
 * Passes the platform Theme_DeviceDefault_Dialog_Alert style to ProgressDialog, so callers get the
 * themed dialog without choosing a theme.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog in the dark dialog theme of the app's other dialogs.
 */
public class ThemedProgressDialog extends ProgressDialog {

    public ThemedProgressDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }
}
