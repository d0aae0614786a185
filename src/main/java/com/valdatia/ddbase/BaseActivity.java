/*
 * Abstract base screen on top of ObdActivity that builds the shared frame every subclass shares.
 * onCreate sets up the top panel, lets the subclass fill the selection panel through
 * populatePanel, adds the content layout, and wires the status bar and header clicks. A
 * StatusIconHolder is registered with AppBase callbacks in onCreate and must be released again on
 * a finishing pause or on destroy. onStart can show one-time popups driven by preference flags,
 * and onResume runs the news check and initializes the storage model. Back never closes the screen
 * directly; it opens an exit dialog whose OK button sends the user to the home screen.
 */
package com.valdatia.ddbase;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui2.Analytics;
import app.ui.CustomDialog;
import obd.connection.ObdActivity;
import app.lifecycle.AppBase;
import app.lifecycle.StorageManager;
import app.prefs.Prefs;
import com.valdatia.basic.customMenu.CustomMenuActivity;
import com.valdatia.basic.views.auswahl.AuswahlPanel;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.ddbase.news.NewsChecker;

public abstract class BaseActivity extends ObdActivity
{

   public BaseActivity()
   {
      super(StringIds.activityTitle);
   }

   //------------------------------------------
   // Custom Menu
   //------------------------------------------
   @Override
   protected void openCustomMenu()
   {
      Analytics.trackClick();
      // The diagnose preference, which AktivierungActivity sets after a successful activation,
      // picks the menu: true opens diagnoseMenu, false opens standardMenu.
      final int MENU_ID = Prefs.GeneralPrefs.diagnose.get() ? MenuIds.diagnoseMenu : MenuIds.standardMenu;
      CustomMenuActivity.start(this, MENU_ID);
   }

   /**
    * Called once from onCreate, after the panel's background is set and before the content layout
    * is added, so subclasses fill an already styled panel.
    */
   protected abstract void populatePanel(AuswahlPanel p);

   //------------------------------------------
   // ExitDialog
   //------------------------------------------
   protected void showExitDialog()
   {
      CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
      builder.setTitleText(getString(StringIds.exitTitle));
      builder.setMessageText(getString(StringIds.exitMessage));
      builder.setPositiveButtonText((getString(StringIds.buttonOk)), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            // OK starts the launcher home screen rather than only finishing, so the app leaves the
            // foreground; finish() then removes this activity as well.
            dialog.dismiss();
            // gehe zum homescreen
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
         }
      });
      builder.setNegativeButtonText((getString(StringIds.buttonCancel)), new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            dialog.dismiss();
         }
      });
      builder.create().show();
   }

   @Override
   public void onBackPressed()
   {
      Analytics.trackClick();
      // super is not called, so the back key alone never finishes the activity; only the exit
      // dialog's OK button does.
      showExitDialog();
   }

   // ==============================================================================================
   // ACTIVITY LIFECYCLE
   // ==============================================================================================
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // top_panel
      setupLayout(LayoutIds.topPanel);
      setBackVisibility(View.GONE);

      // The cast assumes the layout loaded by setupLayout contains this panel, so this lookup must
      // stay after setupLayout.
      AuswahlPanel auswahlPanel = (AuswahlPanel) findViewById(ViewIds.auswahlPanel);
      auswahlPanel.setBackgroundResource(DrawableIds.auswahlBackground);

      populatePanel(auswahlPanel);

      // Content
      addContentLayout(LayoutIds.content);

      // Status-Bar
      View statusContainer = findViewById(ViewIds.statusContainer);
      // The holder is also added as a listener on AppBase callbacks, and releaseStatusView must
      // remove it again so the listener list does not keep views of a dead activity.
      statusView = new StatusIconHolder(statusContainer);
      AppBase.getCallbacks().addListener(statusView);
      statusContainer.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Analytics.trackClick();
            startActivity(new Intent(BaseActivity.this, StatusActivity.class));
         }
      });


      // Klick auf Fahrzeugdaten, or on the car's name in the header
      View.OnClickListener fahrzeugdaten = new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            startActivity(new Intent(BaseActivity.this, ManualEntryActivity.class));

         }
      };
      findViewById(ViewIds.headerText).setOnClickListener(fahrzeugdaten);
      findViewById(ViewIds.header).setOnClickListener(fahrzeugdaten);

   }

   /**
    * Null once released; the null check in releaseStatusView lets onPause and onDestroy both call
    * it without a double removal.
    */
   StatusIconHolder statusView;

   @Override
   public void onPause()
   {
      super.onPause();
      // This work is done only when the activity is really closing, not on every pause; the
      // listener is removed before the callbacks' init() is called.
      if (isFinishing())
      {
         releaseStatusView();

         AppBase.getCallbacks().init();
      }
   }

   @Override
   public void onDestroy()
   {
      releaseStatusView();
      super.onDestroy();
   }

   /**
    * Idempotent: after the first call statusView is null and later calls do nothing.
    */
   private void releaseStatusView()
   {
      if (statusView != null)
      {
         AppBase.getCallbacks().removeListener(statusView);
         statusView.release();
         statusView = null;
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // The news check is skipped while the elm preference is set; otherwise showNewsIfAvailable
      // runs before checkForNews on a fresh NewsChecker each resume.
      if (!Prefs.GeneralPrefs.elm.get())
      {
         NewsChecker nc = new NewsChecker(this);
         nc.showNewsIfAvailable();
         nc.checkForNews();
      }

      StorageManager.initModel(this);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // Callbacks are closed on every start, before any popup is built.
      AppBase.getCallbacks().close();

      // DWA POPUP
      if (Prefs.DwaPrefs.dwaPopup.get())
      {
         if (Prefs.DwaPrefs.dwaPopupShow.get())
         {
            CustomDialog.DialogBuilder builder = new CustomDialog.DialogBuilder(this);
            builder.setTitle(StringIds.dwaPopupTitle);
            builder.setMessage(StringIds.dwaPopupMessage);
            builder.setPositiveButton(StringIds.buttonOk, new DialogInterface.OnClickListener()
                                    {
                                       public void onClick(DialogInterface dialog, int id)
                                       {
                                          dialog.dismiss();
                                          Prefs.DwaPrefs.dwaPopup.set(false);
                                       }
            });
            builder.setNegativeButton(StringIds.dwaPopupDontShow, new DialogInterface.OnClickListener()
                                    {
                                       public void onClick(DialogInterface dialog, int id)
                                       {
                                          dialog.dismiss();
                                          Prefs.DwaPrefs.dwaPopup.set(false);
                                          Prefs.DwaPrefs.dwaPopupShow.set(false);
                                       }
            });
            builder.setButtonWeight(3);
            builder.create().show();
         }
      }

      // A gauge screen closed at the end of its 60 s demo time (Prefs.GeneralPrefs.elmPopup)
      if (Prefs.GeneralPrefs.elmPopup.getValue())
      {
         Prefs.GeneralPrefs.elmPopup.setValue(false);
         CustomDialog.DialogBuilder demo = new CustomDialog.DialogBuilder(this);
         demo.setTitle(com.valdatia.drivedeck.home.R.string.zeiger_demo_title);
         demo.setMessage(com.valdatia.drivedeck.home.R.string.zeiger_demo_text);
         demo.setPositiveButton(StringIds.buttonOk, new DialogInterface.OnClickListener()
                                 {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                       dialog.dismiss();
                                    }
         });
         demo.create().show();
      }
   }

}
