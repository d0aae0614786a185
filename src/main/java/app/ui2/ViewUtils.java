/*
 * Sizes text in raw pixels as a fraction of the screen's shorter side, applies shared default,
 * bold and title typefaces, and holds decimal formatters. initialize must run first: it records
 * the short side and switches the formatters to a '.' separator with no grouping, and until then
 * scale returns zero. Most public text methods are aliases that end in styleRegularText or
 * styleWhiteText. The regular path sets only size and typeface, while the white path also forces
 * white text.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class ViewUtils {
    public static final DecimalFormat integerFormat = new DecimalFormat("0");
    public static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    public static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    /**
     * These three are the same instances as the formats above, so the settings made in initialize
     * apply to them as well.
     */
    public static final DecimalFormat wholeFormat = integerFormat;
    public static final DecimalFormat decimalFormat = oneDecimalFormat;
    public static final DecimalFormat valueFormat = oneDecimalFormat;
    private static int screenShortSide;
    static Typeface defaultTypeface = Typeface.DEFAULT;
    static Typeface boldTypeface;
    /**
     * The chained assignment starts both the bold and the title typeface as the system bold face.
     */
    static Typeface titleTypeface = boldTypeface = Typeface.DEFAULT_BOLD;

    public static float scale(float fraction) {
        // With a 1080-pixel short side, a fraction of 0.064 gives 69.12 px.
        return fraction * screenShortSide;
    }

    public static Typeface getDefaultTypeface() {
        return defaultTypeface;
    }

    public static Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public static Typeface getTitleTypeface() {
        return titleTypeface;
    }

    public static void styleButton(Button button) {
        styleRegularText(button, 0.064f);
        button.setTypeface(defaultTypeface);
        // View.setBackground needs API 16, so older devices keep the button's default background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.setBackground(button.getResources().getDrawable(ButtonResources.background));
        }
        // Text colors come from a state list, so they can change with the pressed or disabled
        // state.
        button.setTextColor(button.getResources().getColorStateList(ButtonResources.textColor));
    }

    public static void styleCaption(View captionText) {
        styleWhiteText(captionText, 0.053f, false);
    }

    public static void setTypefaces(Typeface defaultTypeface2, Typeface boldTypeface2, Typeface titleTypeface2) {
        defaultTypeface = defaultTypeface2;
        boldTypeface = boldTypeface2;
        // Only views styled after this call pick up the new typefaces.
        titleTypeface = titleTypeface2;
    }

    public static void styleWhiteText(View displayedText, float fontSize, boolean bold) {
        // Views that are not TextViews are left untouched; a Button counts as a TextView.
        if (displayedText instanceof TextView) {
            TextView textView = (TextView) displayedText;
            // COMPLEX_UNIT_PX sets pixels directly, so neither the user's font-scale setting nor
            // the density changes the size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(fontSize));
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(bold ? boldTypeface : defaultTypeface);
        }
    }

    public static void styleRegularText(View displayedText, float fontSize) {
        if (displayedText instanceof TextView) {
            TextView textView = (TextView) displayedText;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(fontSize));
            textView.setTypeface(defaultTypeface);
        }
    }

    public static void styleRegularWhiteText(View displayedText, float fontSize) {
        styleWhiteText(displayedText, fontSize, false);
    }

    public static void styleBoldText(View displayedText, float fontSize) {
        if (displayedText instanceof TextView) {
            TextView textView = (TextView) displayedText;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(fontSize));
            textView.setTypeface(boldTypeface);
        }
    }

    void initialize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            display.getRealSize(point);
            screenShortSide = Math.min(point.x, point.y);
        } else {
            // Before API 17 the deprecated width and height getters are used instead of the real
            // size.
            screenShortSide = Math.min(display.getWidth(), display.getHeight());
        }
        // The symbols start from the default locale and only the decimal separator is forced. So
        // 2.5 prints as "2.5" with oneDecimalFormat even where the locale uses a comma, and with
        // grouping off, twoDecimalFormat prints 1234.5 as "1234.50".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // The integer format prints no decimal separator, so only grouping is turned off for it.
        integerFormat.setGroupingUsed(false);
        oneDecimalFormat.setDecimalFormatSymbols(symbols);
        oneDecimalFormat.setGroupingUsed(false);
        twoDecimalFormat.setDecimalFormatSymbols(symbols);
        twoDecimalFormat.setGroupingUsed(false);
        threeDecimalFormat.setDecimalFormatSymbols(symbols);
        threeDecimalFormat.setGroupingUsed(false);
    }

    public static Typeface getTypeface() {
        return getDefaultTypeface();
    }

    public static Typeface labelTypeface() {
        return getDefaultTypeface();
    }

    public static float scaleTextSize(float fraction) {
        return scale(fraction);
    }

    public static void scaleText(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void scaleTextSize(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    /**
     * Unlike the two-argument overload, this one also forces white text and can choose the bold
     * face.
     */
    public static void scaleTextSize(View displayedText, float fontSize, boolean bold) {
        styleWhiteText(displayedText, fontSize, bold);
    }

    public static void fitText(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void setTextSizeRatio(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void setSmallTextSizeRatio(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void setRelativeTextSize(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void setTextScale(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void scaleViewText(View displayedText, float fontSize) {
        styleRegularText(displayedText, fontSize);
    }

    public static void applyStyle(Button button) {
        styleButton(button);
    }
}
