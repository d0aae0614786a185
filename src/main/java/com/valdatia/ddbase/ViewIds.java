/*
 * Exposes view ids from the app's R.id class as ddbase constants, for finding the widgets of the
 * base layouts with findViewById.
 */
package com.valdatia.ddbase;

import com.valdatia.drivedeck.home.R;

public final class ViewIds
{
   /**
    * If a layout lacks one of these views, findViewById returns null rather than some other
    * widget.
    */
   public static final int actionButton = R.id.actionButton;
   public static final int activateButton = R.id.activateButton;
   public static final int auswahlPanel = R.id.auswahlPanel;
   /**
    * This has the same value as testdrive's ViewIds.backButton because both come from
    * R.id.backButton, so either constant finds the same view.
    */
   public static final int backButton = R.id.backButton;
   public static final int busyBar = R.id.busyBar;
   public static final int button = R.id.button;
   public static final int connectedLabel = R.id.connectedLabel;
   /**
    * connectionIcon and connectionImage are two different ids, and looking up one never finds a
    * view declared with the other.
    */
   public static final int connectionIcon = R.id.connectionIcon;
   public static final int connectionImage = R.id.connectionImage;
   public static final int detailText = R.id.detailText;
   public static final int disclaimerHint = R.id.disclaimerHint;
   public static final int disclaimerRoot = R.id.disclaimerRoot;
   public static final int disclaimerText = R.id.disclaimerText;
   public static final int engineIcon = R.id.engineIcon;
   public static final int errorText = R.id.errorText;
   /**
    * header and headerText are likewise distinct ids for separate views.
    */
   public static final int header = R.id.header;
   public static final int headerText = R.id.headerText;
   public static final int hintText = R.id.hintText;
   /**
    * infoText and statusText equal the testdrive ViewIds fields of the same names because they
    * share the same R.id entries.
    */
   public static final int infoText = R.id.infoText;
   public static final int keyInput = R.id.keyInput;
   public static final int messageText = R.id.messageText;
   public static final int motorImage = R.id.motorImage;
   /**
    * progressBar, busyBar and waitBar are three separate ids, each matching only the view that
    * declares it.
    */
   public static final int progressBar = R.id.progressBar;
   public static final int retryButton = R.id.retryButton;
   public static final int settingsButton = R.id.settingsButton;
   /**
    * stateIcon and stateImage are separate ids, in the same way as the connection pair.
    */
   public static final int stateIcon = R.id.stateIcon;
   public static final int stateImage = R.id.stateImage;
   public static final int statusContainer = R.id.statusContainer;
   public static final int statusText = R.id.statusText;
   public static final int testButton = R.id.testButton;
   public static final int text = R.id.text;
   public static final int title = R.id.title;
   public static final int waitBar = R.id.waitBar;
   // G-sensor calibration (gservice.kalib)
   public static final int kalibView = R.id.kalibView;
}
