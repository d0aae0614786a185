/*
 * Maps app-wide resources to int constants so code outside the resource package can name them
 * through one class. Each constant holds only the id, so callers still resolve the text through a
 * Context.
 */
package app.car;

import com.valdatia.drivedeck.home.R;

/**
 * String resource ids of the app-wide texts.
 */
public final class AppResourceIds
{
  public static final int appFolderName = R.string.appFolderName;
  public static final int sdCardNotReady = R.string.sdCardNotReady;
  public static final int folderCreateFailed = R.string.folderCreateFailed;
  public static final int sdFolderCreateFailed = R.string.sdFolderCreateFailed;
  public static final int defaultDisplayName = R.string.defaultDisplayName;

  public static final int firmware_url = R.string.firmware_url;
  public static final int firmware_prefix = R.string.firmware_prefix;

  /**
   * Each constant takes the exact name of its R.string entry, upper case included.
   */
  public static final int PROGRESS_TITLE = R.string.PROGRESS_TITLE;
  public static final int PROGRESS_MESSAGE = R.string.PROGRESS_MESSAGE;
  public static final int CONNECTION_FAILED = R.string.CONNECTION_FAILED;
  public static final int NETWORK_LIST_TITLE = R.string.NETWORK_LIST_TITLE;
  public static final int CANCEL = R.string.CANCEL;
  public static final int RESCAN = R.string.RESCAN;
  public static final int SCANNING = R.string.SCANNING;
  public static final int NO_NETWORK_FOUND = R.string.NO_NETWORK_FOUND;

  public static final int unitPerBaseVolume = R.string.unitPerBaseVolume;
  public static final int unitPerGallon = R.string.unitPerGallon;
  public static final int fuelPrice = R.string.fuelPrice;
  public static final int currency = R.string.currency;

  public static final int fuelCorrectionTitle = R.string.fuelCorrectionTitle;
  public static final int fuelCorrectionInfo = R.string.fuelCorrectionInfo;
  /**
   * cancel and CANCEL are two separate string resources, because resource names are
   * case-sensitive.
   */
  public static final int cancel = R.string.cancel;
  public static final int next = R.string.next;
  public static final int save = R.string.save;
  public static final int correctionSaved = R.string.correctionSaved;
  /**
   * currencies comes from R.array, unlike every other field here, so it must be read as a string
   * array, not with getString.
   */
  public static final int currencies = R.array.currencies;
}
