/*
 * Exposes the layout ids of the base screens as ddbase constants copied from R.layout. They run
 * from activation, disclaimer and info to the news popup, status and top panel.
 */
package com.valdatia.ddbase;

import com.valdatia.drivedeck.home.R;

public final class LayoutIds
{
   public static final int aktivierung = R.layout.aktivierung;
   public static final int content = R.layout.content;
   public static final int disclaimer = R.layout.disclaimer;
   /**
    * disclaimerContent is a layout of its own, separate from disclaimer.
    */
   public static final int disclaimerContent = R.layout.disclaimerContent;
   public static final int info = R.layout.info;
   public static final int newsPopup = R.layout.newsPopup;
   public static final int status = R.layout.status;
   public static final int topPanel = R.layout.topPanel;
   // G-sensor calibration (gservice.kalib)
   public static final int kalib = R.layout.kalib;
}
