/*
 * View id constants for the screens, each equal to the R.id entry of the same or a similar name,
 * so screens find their views through one class. An id only finds a view in a layout that declares
 * it, so a lookup against the wrong inflated layout returns null.
 */
package app.car;

import com.valdatia.drivedeck.home.R;

/**
 * View ids of the base layout and of the screens built on it.
 */
public final class Ids
{
  public static final int header = R.id.header;
  public static final int backButton = R.id.backButton;
  public static final int customMenuButton = R.id.customMenuButton;
  public static final int centerLayout = R.id.centerLayout;
  public static final int buttonBar = R.id.buttonBar;

  /**
   * POSITIVE_BUTTON reads R.id.positiveButton, the same id as app.ui.ViewIds.positiveButton, so
   * both constants find the same view.
   */
  public static final int POSITIVE_BUTTON = R.id.positiveButton;
  public static final int test1Button = R.id.test1Button;
  public static final int test2Button = R.id.test2Button;
  public static final int test3Button = R.id.test3Button;
  public static final int test4Button = R.id.test4Button;
  public static final int gpsList = R.id.gpsList;
  public static final int hudStatus = R.id.hudStatus;
  public static final int hudCheckBox = R.id.hudCheckBox;
  public static final int hudInfo = R.id.hudInfo;
  public static final int hudNote = R.id.hudNote;
  public static final int checkbox1 = R.id.checkbox1;
  public static final int checkbox2 = R.id.checkbox2;
  public static final int checkbox3 = R.id.checkbox3;
  public static final int checkbox4 = R.id.checkbox4;
  public static final int checkboxLabel1 = R.id.checkboxLabel1;
  public static final int checkboxLabel2 = R.id.checkboxLabel2;
  public static final int checkboxLabel3 = R.id.checkboxLabel3;
  public static final int checkboxLabel4 = R.id.checkboxLabel4;
  public static final int priceTitle = R.id.priceTitle;
  public static final int currencyText = R.id.currencyText;
  public static final int okButton = R.id.okButton;
  public static final int wheelHundreds = R.id.wheelHundreds;
  public static final int wheelTens = R.id.wheelTens;
  public static final int wheelOnes = R.id.wheelOnes;
  public static final int wheelCents = R.id.wheelCents;
  public static final int wheelCurrency = R.id.wheelCurrency;
  public static final int decimalPoint = R.id.decimalPoint;
  public static final int rightSide = R.id.rightSide;
  public static final int correctionInfo = R.id.correctionInfo;
  public static final int correctionLabel = R.id.correctionLabel;
  public static final int correctionFrame = R.id.correctionFrame;
  public static final int correctionWheel = R.id.correctionWheel;
}
