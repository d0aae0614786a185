/*
 * Application class for the DD variant. It clears the bmw flag, supplies three fonts from assets,
 * turns app logging off, and installs a crash handler that opens the Disclaimer screen before
 * passing the crash on.
 */
package com.valdatia.drivedeck.home;

import android.content.Intent;
import android.graphics.Typeface;

import app.prefs.Prefs;
import app.ui.logging.AppLog;

import com.valdatia.ddbase.AppBaseActivity;
import com.valdatia.ddbase.Disclaimer;

public class DD_App extends AppBaseActivity {
    @Override
    public void initModules() {
        // With this flag false, NewsChecker reports the variant as "DD" in its news request.
        Prefs.GeneralPrefs.bmw.set(false);
    }

    @Override
    protected Typeface getTitleFont() {
        // Each call loads the font from assets anew; nothing is cached here.
        return Typeface.createFromAsset(getAssets(), "fonts/BMWTA_V2.ttf");
    }

    @Override
    protected Typeface getBodyFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/BMWTABd0.ttf");
    }

    @Override
    protected Typeface getNumberFont() {
        return Typeface.createFromAsset(getAssets(), "fonts/crash_bold.ttf");
    }

    public void onCreate() {
        super.onCreate();

        AppLog.enabled = false;

        // on a crash show the Disclaimer screen, then hand over to the previous handler
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Intent exceptionIntent = new Intent(getApplicationContext(), Disclaimer.class);
                // NEW_TASK is needed to start an activity from a non-activity context, and
                // CLEAR_TASK drops the existing task, so Disclaimer is left as the only screen.
                exceptionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(exceptionIntent);
                defaultHandler.uncaughtException(thread, ex);
            }
        });

    }

}
