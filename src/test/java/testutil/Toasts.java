/*
 * Reads the text of the newest toast. For a toast with its own view, the texts of all TextViews in
 * it are joined depth-first with no separator; otherwise Robolectric's recorded toast text is
 * used.
 */
package testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

/** What the person reads on the app's toasts (plain ones and the app's own toast views). */
public final class Toasts {

    private Toasts() {
    }

    /** The text of the latest toast, or null when none has shown. */
    public static String latest() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return null;
        return toast.getView() != null ? textOf(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    /**
     * A view that is neither a TextView nor a ViewGroup adds nothing, so a view tree without text
     * gives an empty string.
     */
    private static String textOf(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(textOf(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
