/*
 * Shows the disclaimer screen and gates entry to the app on permissions and data setup. onCreate
 * schedules message 0, which builds the layout two seconds later. The accept button either
 * requests the missing permissions, or initialises data and moves on. If AppBase has no callbacks
 * yet, the handler polls every 100 ms under a progress dialog. It proceeds once they exist and
 * exits the process after ten seconds without them. permissionsGranted is the shared flag that
 * decides the accept path; onResume and the permission result callback both set it.
 */
package com.valdatia.ddbase;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import obd.connection.ObdActivity;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import app.ui.ThemedProgressDialog;

/**
 * Disclaimer screen
 */
public class Disclaimer extends ObdActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Created only on the waiting path of the accept button; the handler dismisses it once
     * callbacks appear.
     */
    ProgressDialog progressDialog;

    private static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Set when waiting starts; each poll measures the timeout from it.
     */
    long startTime = 0;

    /**
     * Message 0 builds the layout; any other value is a poll. Example: waiting starts at t, polls
     * follow about every 100 ms, and the first poll after t+10000 ms that still finds no callbacks
     * shows a toast and calls System.exit(0).
     */
    final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setupLayout();
            } else {
                if (AppBase.getCallbacks() == null) {
                    long cur = System.currentTimeMillis();
                    if ((cur - startTime) > 10000) {
                        DialogUtils.showShortToastRes(getApplicationContext(), StringIds.connectionTimeout);
                        System.exit(0);
                    } else {
                        delayHandler.sendEmptyMessageDelayed(1, 100);
                    }
                } else {
                    progressDialog.dismiss();
                    proceedToApp();
                }
            }
        }
    };

    /**
     * True only when every grantable permission is held; it selects between requesting permissions
     * and continuing.
     */
    protected boolean permissionsGranted = false;

    /**
     * Opens the activation screen for locked editions, otherwise the main menu, and closes the disclaimer.
     */
    private void proceedToApp() {
        if (AppBase.getEdition() == AppBase.Edition.LOCKED){
            openActivation();
        } else {
            openMainScreen();
        }
        // Runs after either branch, so the disclaimer closes even when no main menu class name
        // resolves.
        finish();
    }

    private void openActivation(){
        Prefs.DwaPrefs.dwaPopup.setValue(true);
        startActivity(new Intent(this, com.valdatia.ddbase.aktivierung.AktivierungActivity.class));
    }

    private void openMainScreen() {
        Prefs.DwaPrefs.dwaPopup.setValue(true);

        // open main menu
        Intent mainMenuIntent = new Intent();
        final String mainMenuClassName = getString(StringIds.mainMenuActivity);
        // The main menu class comes from a string resource; only a non-null name starts the
        // activity.
        if (mainMenuClassName != null){
            mainMenuIntent.setClassName(getApplicationContext(), mainMenuClassName);
            startActivity(mainMenuIntent);
        }
    }

    public Disclaimer() {
        super(StringIds.disclaimerTitle);
    }

    /**
     * Applies the same rule as AppBaseActivity.hasRequiredPermissions, including the API 33
     * exemption.
     */
    public boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String perm : requiredPermissions) {
            if (!AppBaseActivity.isGrantable(perm)) continue;
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        List<String> missing = new ArrayList<>();
        for (String perm : requiredPermissions) {
            if (!AppBaseActivity.isGrantable(perm)) continue;
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        if (!missing.isEmpty()) {
            // Asks only for the permissions still missing, under request code 100;
            // onRequestPermissionsResult does not check that code.
            ActivityCompat.requestPermissions(
                    this,
                    missing.toArray(new String[missing.size()]),
                    100
            );
        }
    }

    /**
     * setup the layout
     */
    void setupLayout() {
        // Cleanup parent view
        LinearLayout parent = (LinearLayout) findViewById(ViewIds.disclaimerRoot);
        // Clears earlier children so a rebuild does not stack a second copy of the content.
        parent.removeAllViews();

        // Layout
        int w = parent.getWidth();
        int h = parent.getHeight();
        // A parent that has not been laid out reports 0, in which case the previously stored
        // screen size stays in effect.
        if (w > 0 && h > 0) {
            ScreenMetrics.setScreenSize(w, h);
        }
        setupLayout(LayoutIds.disclaimerContent);
        setBackVisibility(View.GONE);
        setBottomVisibility(View.GONE);

        // Events
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                Analytics.playClick();
                //weiter machen, wenn Daten da sind
                if (permissionsGranted) {
                    // A false result means storage setup failed, and the click then does nothing.
                    if (AppBaseActivity.initializeData(Disclaimer.this)) {
                        // Callbacks come from initializeData; if none exist yet, the handler polls
                        // for them instead of proceeding.
                        if (AppBase.getCallbacks() == null) {
                            progressDialog = new ThemedProgressDialog(Disclaimer.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            startTime = System.currentTimeMillis();
                            delayHandler.sendEmptyMessageDelayed(1, 100);
                        } else {
                            proceedToApp();
                        }
                    }
                }else {
                    // The flag changes only in the result callback or onResume, so the user must
                    // tap accept again after granting.
                    requestMissingPermissions();
                    return;
                }
            }
        };
        createButton(StringIds.accept, listener);

        // Text styling
        ViewUtils.styleWhiteText(findViewById(ViewIds.disclaimerText), 0.05f, false);
        ViewUtils.styleWhiteText(findViewById(ViewIds.disclaimerHint), 0.05f, false);

        // NameNotFoundException is swallowed, so a failed lookup simply leaves no version message.
        if (Prefs.GeneralPrefs.elm.getValue()){
            // show version info
            try{
                setMessageText("Version: "+this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout(LayoutIds.disclaimer);
        // Delays building the layout by 2000 ms; see handleMessage.
        delayHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied result returns early and leaves permissionsGranted unchanged.
        for (int result : grantResults) {
            Log.v("test","PERMISSION "+result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return; // Mindestens eine verweigert → Abbruch
            }
        }

        // Jetzt können wir auf die Berechtigungen zugreifen
        permissionsGranted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so permissions granted in system settings take effect on
        // return and initialise the data.
        permissionsGranted = hasAllPermissions();
        if (permissionsGranted)
        {
            // reinitialize app base
            AppBaseActivity.initializeData(this);
        }
    }
}
