/*
 * Main menu activity that fills the base activity's selection panel with eight tiles, each made of
 * an icon, a label and a click action. Most tiles start their screen directly with an explicit
 * intent. PowerDrive and FuelDrive instead go through the shared app callbacks' permission
 * request. CoreDrive chooses between its multi and solo screens from a stored preference at click
 * time. The finished tile array is laid out in two rows.
 */
package com.valdatia.drivedeck;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.lifecycle.AppBase;
import app.prefs.Prefs;
import com.valdatia.basic.views.auswahl.AuswahlPanel;
import com.valdatia.basic.views.auswahl.PanelItem;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.ManualEntryActivity;
import com.valdatia.commons.hud.HudManager;
import com.valdatia.ddbase.BaseActivity;
import com.valdatia.testdrive.DynamicDrive;
import com.valdatia.trackdrive.TrackDriveWelcomeScreen;
import com.valdatia.zeiger.coredrive.CDActivity;
import com.valdatia.zeiger.coredrive.CDMultiActivity;
import com.valdatia.zeiger.fueldrive.FuelDrive;
import com.valdatia.zeiger.gdrive.GDrive;
import com.valdatia.zeiger.powerdrive.PowerDrive;

public class MainMenu extends BaseActivity {

    @Override
    protected void populatePanel(AuswahlPanel ap) {
        // Tiles appear in the order of this array. Every item is built with the application
        // context rather than the activity, while the intents use the activity.
        PanelItem[] panelItems = new PanelItem[]{
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.trackdrive2,
                        getString(com.valdatia.drivedeck.home.R.string.tx_TrackDrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Plain screens like this one are started directly from the activity with
                        // an explicit intent and need no extra steps.
                        startActivity(new Intent(MainMenu.this, TrackDriveWelcomeScreen.class));
                    }
                }),
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.gdrivex,
                        getString(com.valdatia.drivedeck.home.R.string.tx_GDrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        startActivity(new Intent(MainMenu.this, GDrive.class));
                    }
                }),


                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.powerdrivex,
                        getString(com.valdatia.drivedeck.home.R.string.tx_PowerDrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The intent is not started here. It goes to the app callbacks'
                        // startPermissionRequest together with this activity, which takes over
                        // opening the screen.
                        AppBase.getCallbacks().startPermissionRequest(new Intent(MainMenu.this, PowerDrive.class), MainMenu.this);
                    }
                }),
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.zapfsaeule2,
                        getString(com.valdatia.drivedeck.home.R.string.tx_FuelDrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Takes the same route as PowerDrive: the intent is handed to
                        // startPermissionRequest rather than started directly.
                        AppBase.getCallbacks().startPermissionRequest(new Intent(MainMenu.this, FuelDrive.class), MainMenu.this);
                    }
                }),
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.stoppuhr,
                        getString(com.valdatia.drivedeck.home.R.string.tx_dynamicdrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        startActivity(new Intent(MainMenu.this, DynamicDrive.class));
                    }
                }),
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.coredrivex,
                        getString(com.valdatia.drivedeck.home.R.string.tx_CoreDrive), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The preference is read on every click, so a change takes effect on the
                        // next tap without rebuilding the panel. When it is true the multi screen
                        // is chosen, otherwise the single one, and either intent goes to the
                        // callbacks' onActivityResult together with this activity.
                        if (Prefs.CdPrefs.multiOrSolo.get())
                            AppBase.getCallbacks().onActivityResult(new Intent(MainMenu.this, CDMultiActivity.class), MainMenu.this);
                        else
                            AppBase.getCallbacks().onActivityResult(new Intent(MainMenu.this, CDActivity.class), MainMenu.this);
                    }
                }),
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.info3,
                        getString(com.valdatia.drivedeck.home.R.string.tx_Fahrzeug), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        startActivity(new Intent(MainMenu.this, ManualEntryActivity.class));
                    }
                })
                ,
                new PanelItem(getApplicationContext(), com.valdatia.drivedeck.home.R.drawable.apps,
                        getString(com.valdatia.drivedeck.home.R.string.tx_Extras), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // This tile opens the base activity's exit dialog instead of another
                        // screen.
                        showExitDialog();
                    }
                }),
        };

        // The whole array is passed at once, and the panel splits the tiles across two rows.
        ap.setTwoRows(panelItems);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, so whatever getInstance sets up already exists when the
        // base activity's own creation runs.
        HudManager.getInstance();
        super.onCreate(savedInstanceState);
    }
}
