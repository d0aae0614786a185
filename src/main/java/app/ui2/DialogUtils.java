/*
 * Shows toasts built from custom layouts, with text sized from the screen through ViewUtils, and
 * copies text to the clipboard. Every public toast method returns without showing anything when
 * called off the main thread; the private showToast skips that check and relies on its callers.
 * Text sizes come from ViewUtils.scale, so ViewUtils must be initialized first or the text gets
 * size zero.
 */
package app.ui2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class DialogUtils {

    public static void showLargeToastRes(Context context, int resId) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        showLargeToast(context, context.getString(resId));
    }

    public static void showLargeToast(Context context, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(LayoutIds.largeToast, null, false);
        TextView messageText = (TextView) view.findViewById(ViewIds.largeToastText);
        ViewUtils.styleWhiteText(messageText, 0.07f, false);
        messageText.setText(message);
        Toast toast = new Toast(context);
        // FILL stretches the toast over the whole screen. The text is 7% of the short side, for
        // example 75.6 px on a 1080-pixel short side.
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    private static void showToast(Context context, String message, boolean longDuration) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Toast toast = new Toast(context);
        View view = inflater.inflate(LayoutIds.toast, null);
        TextView messageText = (TextView) view.findViewById(ViewIds.toastText);
        messageText.setText(message);
        // The text is 5% of the short side, for example 54 px when the short side is 1080 pixels.
        ViewUtils.styleRegularText(messageText, 0.05f);
        toast.setView(view);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showShortToastRes(Context context, int resId) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        String message = context.getString(resId);
        // The toast is skipped entirely if the string lookup yields null.
        if (message == null) return;
        showToast(context, message, false);
    }

    public static void showShortToast(Context context, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        showToast(context, message, false);
    }

    public static void showLongToast(Context context, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        showToast(context, message, true);
    }

    /**
     * Shows the same large full-screen toast as showLargeToast, including its main-thread check.
     */
    public static void showMessage(Context context, String message) {
        showLargeToast(context, message);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The same text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void show(Context context, int resId) {
        showShortToastRes(context, resId);
    }

    public static void showMessage(Context context, int resId) {
        showLargeToastRes(context, resId);
    }

    public static void showToast(Context context, String message) {
        showShortToast(context, message);
    }

    /**
     * All the short-toast overloads, for resource ids and for strings, end in showToast with
     * longDuration false.
     */
    public static void showToast(Context context, int resId) {
        showShortToastRes(context, resId);
    }
}
