/*
 * Calibration screen that hosts a KalibView. On create it clears both stored calibration offsets
 * so measuring starts from zero. It registers the view for sensor values only while the screen is
 * resumed.
 */
package com.valdatia.gservice.kalib;

import android.os.Bundle;
import android.view.View;

import app.prefs.Prefs;
import com.valdatia.ddbase.LayoutIds;
import com.valdatia.gservice.SensorRegistry;
import com.valdatia.ddbase.StringIds;
import com.valdatia.ddbase.ViewIds;
import obd.connection.ObdActivity;

public class Kalib extends ObdActivity {

    KalibView view;

    public Kalib() {
        super(StringIds.calibration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setupLayout(LayoutIds.kalib);
        setLocked(true);
        setBottomVisibility(View.GONE);

        // Both offsets are zeroed here, and KalibView writes the new ones as each step completes.
        Prefs.GservicePrefs.calibLong.set(0f);
        Prefs.GservicePrefs.calibCross.set(0f);

        view = (KalibView) findViewById(ViewIds.kalibView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view is reset before it is unregistered, so a hold in progress is cancelled rather
        // than resumed later with stale readings.
        view.reset();
        SensorRegistry.unregister(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorRegistry.register(view);
    }
}
