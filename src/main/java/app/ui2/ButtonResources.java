/*
 * The same resources as app.car.Drawables.buttonBackground and buttonTextColor, reachable here
 * under shorter names.
 */
package app.ui2;

import com.valdatia.drivedeck.home.R;

/**
 * Resources of a styled button: its background and its text colour, each with a pressed state.
 */
public final class ButtonResources {
    public static final int background = R.drawable.buttonBackground;
    public static final int textColor = R.color.buttonTextColor;
}
