/*
 * Holds four drawable resource ids as public constants, so other code can use them under these
 * names.
 */
package app.command;

import com.valdatia.drivedeck.home.R;

public final class IconIds
{
    public static final int iconPrimary = R.drawable.cast_known_devices;
    public static final int iconSecondary = R.drawable.kroken;
    public static final int iconTertiary = R.drawable.lenkrad_weiss;
    public static final int button_background = R.drawable.button_background;
}
