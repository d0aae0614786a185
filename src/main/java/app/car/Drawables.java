/*
 * Resource ids of styled buttons and status icons. buttonBackground and buttonTextColor are the
 * same resources that app.ui2.ButtonResources exposes.
 */
package app.car;

import com.valdatia.drivedeck.home.R;

/**
 * Drawable and colour resource ids of buttons and status icons.
 */
public final class Drawables
{
  public static final int buttonBackground = R.drawable.buttonBackground;
  /**
   * A colour resource, unlike the drawables around it.
   */
  public static final int buttonTextColor = R.color.buttonTextColor;

  public static final int STATUS_ON = R.drawable.STATUS_ON;
  public static final int STATUS_OFF = R.drawable.STATUS_OFF;
  public static final int STATUS_BACKGROUND = R.drawable.STATUS_BACKGROUND;
  public static final int correctionBackground = R.drawable.correctionBackground;
}
