/*
 * Holds two fixed integer drawable resource ids as constants.
 */
package app.car;

public final class DrawableRes
{

  public static final int ignitionIconRes = 2130837504;

  public static final int notificationIconRes = 2130837505;
}
