/*
 * Drives the activation screen through Robolectric: each test types a key, taps Activate and waits
 * on the main looper until a toast other than the running message appears, then checks that toast,
 * the requests HttpStandin recorded and the edition AppBase reports. setUp starts HttpStandin and
 * resets the app data before it builds the activity, so every test begins with no recorded
 * requests and an app that is not activated. tearDown stops the server again.
 */
package com.valdatia.ddbase.aktivierung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.lifecycle.AppBase;
import standin.http.HttpStandin;
import testutil.LinkedApp;
import testutil.Toasts;

/** The key is checked, sent to the activation server (which refuses it); Test goes on LOCKED. */
@RunWith(RobolectricTestRunner.class)
public class AktivierungActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpStandin server;
    private AktivierungActivity screen;

    @Before
    public void setUp() {
        server = HttpStandin.start();
        LinkedApp.freshData();
        // opened as the Disclaimer opens it for an app that is not activated
        screen = Robolectric.buildActivity(AktivierungActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        HttpStandin.stop();
    }

    /** Types the key, taps Activate and returns the message the person reads at the end. */
    private String activate(String key) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.keyInput)).setText(key);
        // Counting the toasts shown before the click lets the loop ignore a toast left by an
        // earlier call to activate in the same test.
        int before = ShadowToast.shownToastCount();
        screen.findViewById(R.id.activateButton).performClick();
        String running = app.getString(R.string.activationRunning);
        // Up to 250 rounds of 20 ms, about five seconds, because the request runs off the main
        // thread. Each round first runs the queued main-looper tasks so the result toast can
        // appear. If nothing new shows, the latest toast is returned anyway and the test's
        // assertion fails on it.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The running message is itself a toast, so a higher count alone is not enough: the
            // loop waits for a toast that differs from it.
            if (ShadowToast.shownToastCount() > before && !running.equals(Toasts.latest()))
                break;
            Thread.sleep(20);
        }
        return Toasts.latest();
    }

    @Test
    public void theServerRefusesTheKeyAndTestGoesOnLocked() throws Exception {
        assertEquals(app.getString(R.string.activationInvalid), activate("300012345678"));
        // The key goes out unchanged as the mac form field of a POST.
        assertEquals("POST http://activation.drivedeck.example/activate.php mac=300012345678",
                server.requests().get(0));
        assertEquals(AppBase.Edition.LOCKED, AppBase.getEdition());
        // After a refusal the button is enabled again, so another key can be tried.
        assertTrue(screen.findViewById(R.id.activateButton).isEnabled());

        screen.findViewById(R.id.testButton).performClick();
        // Test opens MainMenu and finishes this screen, and the edition stays LOCKED.
        assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(AppBase.Edition.LOCKED, AppBase.getEdition());
    }

    @Test
    public void aBadKeyOrNoNetworkSendsNothing() throws Exception {
        // the filter keeps only letters and digits: 10 are too few; 12 of another prefix
        assertEquals(app.getString(R.string.invalidKey), activate("3000-1234-56"));
        assertEquals(app.getString(R.string.invalidKey), activate("123456789012"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the key passes the check but nothing is sent, and the final
        // assertion proves that none of the three keys reached the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.noNetwork), activate("300012345678"));
        assertTrue(server.requests().isEmpty());
    }
}
