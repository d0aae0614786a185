/*
 * Holds the two menu resource ids that BaseActivity chooses between by the diagnose preference.
 */
package com.valdatia.ddbase;

import com.valdatia.drivedeck.home.R;

public final class MenuIds
{
   public static final int standardMenu;
   public static final int diagnoseMenu;

   static
   {
      standardMenu = R.menu.menu;
      diagnoseMenu = R.menu.menudiag;
   }

}
