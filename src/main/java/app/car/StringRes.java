/*
 * Gathers string resource ids as constants. One is a fixed integer, and the rest are taken from
 * the generated Android R.string class, so they follow it when the resources change.
 */
package app.car;

import com.valdatia.drivedeck.home.R;

public final class StringRes
{
  public static final int appIconRes = 2131034161;

  public static final int supportEmail = R.string.supportEmail;
  public static final int sendChooserTitle = R.string.sendChooserTitle;
  public static final int diagnoseTitle = R.string.diagnoseTitle;
  public static final int backLabel = R.string.backLabel;
  public static final int exGpsTitle = R.string.exGpsTitle;
  public static final int clearLabel = R.string.clearLabel;
  public static final int hudSettingsTitle = R.string.hudSettingsTitle;
  public static final int hudEnabledText = R.string.hudEnabledText;
  public static final int hudDisabledText = R.string.hudDisabledText;
}
