package com.valdatia.ddbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import com.valdatia.drivedeck.home.DD_App;
import com.valdatia.drivedeck.home.R;

import app.lifecycle.AppBase;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Test
    public void appStartsAndDisclaimerShowsItsNotice() {
        Disclaimer disclaimer = Robolectric.buildActivity(Disclaimer.class).setup().get();
        assertTrue(disclaimer.getApplication() instanceof DD_App);
        assertNotNull(AppBase.getSettingsStore());

        // the notice is built two seconds after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextView notice = disclaimer.findViewById(R.id.disclaimerText);
        assertNotNull(notice);
        assertEquals(disclaimer.getString(R.string.disclaimerText), notice.getText().toString());
    }
}
