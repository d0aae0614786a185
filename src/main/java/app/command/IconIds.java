package app.command;

/**
 * Drawable resource ids kept together as icon constants.
 */
public final class IconIds
{
    public static final int iconPrimary = R.drawable.cast_known_devices;
    public static final int iconSecondary = R.drawable.kroken;
    public static final int iconTertiary = R.drawable.lenkrad_weiss;
}
