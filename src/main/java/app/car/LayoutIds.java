/*
 * Layout resource ids passed to inflation, each equal to the R.layout entry of the same name.
 * fuelCorrection, fuelPriceInput and multiCheckbox are layouts too, even though their names lack
 * the Layout suffix.
 */
package app.car;

import com.valdatia.drivedeck.home.R;

/**
 * Layout resource ids of the base layout and of the screens built on it.
 */
public final class LayoutIds
{
  public static final int baseLayout = R.layout.baseLayout;
  public static final int deviceItemLayout = R.layout.deviceItemLayout;
  public static final int diagnoseLayout = R.layout.diagnoseLayout;
  public static final int exGpsLayout = R.layout.exGpsLayout;
  public static final int fuelCorrection = R.layout.fuelCorrection;
  public static final int fuelPriceInput = R.layout.fuelPriceInput;
  public static final int hudSettingsLayout = R.layout.hudSettingsLayout;
  public static final int multiCheckbox = R.layout.multiCheckbox;
}
