/*
 * Creates the home-screen widget through the AppWidgetManager shadow, clicks its button and checks
 * the activity intent that follows. That intent must resolve through the manifest to Disclaimer,
 * carry the launcher category and set NEW_TASK without MULTIPLE_TASK.
 */
package com.valdatia.drivedeck.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valdatia.ddbase.Disclaimer;
import com.valdatia.drivedeck.home.R;

/** A tap on the home-screen widget opens the app at its start. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    @Test
    public void tapOnTheWidgetOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
        shadowOf(widgets).getViewFor(id).findViewById(R.id.imageButton1).performClick();
        // Idling the main looper lets the start caused by the click be recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        // the manifest's alias of the name the widget writes
        assertEquals(Disclaimer.class.getName(),
                app.getPackageManager().getActivityInfo(started.getComponent(), 0).targetActivity);
        // a task of its own, or the one the app runs in: never a second one
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Masking with both flags must leave exactly NEW_TASK. If MULTIPLE_TASK were set too, the
        // result would hold both bits and the assertion would fail.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & task);
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
