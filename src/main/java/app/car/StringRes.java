package app.car;

/**
 * Fixed resource id. It must match the app's resource table.
 */
public final class StringRes
{
  public static final int appIconRes = 2131034161;
}
