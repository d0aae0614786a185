/*
 * Checks the news flow of MainMenu against files published in a temporary folder that HttpStandin
 * serves. Opening the menu starts a download in the background, the next resume shows the newest
 * item in English in a NewsPopup, and the shown number is stored so the item does not show again.
 * The German 0004 is passed over even though its number is higher. The 12-hour gate is driven by
 * writing dailyCheck back in time. The DWA popup is turned off in setUp, so the only dialog the
 * menu raises is the news popup.
 */
package com.valdatia.ddbase.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.prefs.Prefs;
import standin.http.HttpStandin;
import testutil.LinkedApp;
import testutil.Screenshot;

/** News are fetched from the news server at most every 12 h, and the newest is shown once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-hdpi")
public class NewsCheckerTest {

    /**
     * The folder's root is what HttpStandin serves as news. A new folder for each test keeps
     * published files from leaking between tests.
     */
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private HttpStandin news;
    private final File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);

    @Before
    public void setUp() {
        news = HttpStandin.start().serveNewsFrom(server.getRoot());
        LinkedApp.freshData();
        Prefs.DwaPrefs.dwaPopup.setValue(false);
    }

    @After
    public void tearDown() {
        HttpStandin.stop();
    }

    private void publish(String name, String text) throws Exception {
        // The name holds the language and the four-digit number that the test later expects in
        // newsLastShown and in the datum field of the request.
        Files.write(new File(server.getRoot(), name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Lets the download run (a background task) until the request count reaches n. */
    private void awaitRequests(int n) throws InterruptedException {
        // Polls up to 250 times 20 ms and does not fail by itself: the assertions after it do. The
        // extra 100 ms gives the task time to finish after its request was recorded, before the
        // main looper runs what it posted.
        for (int i = 0; i < 250 && news.requests().size() < n; i++)
            Thread.sleep(20);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newsAreFetchedShownOnceAndCheckedTwiceADay() throws Exception {
        publish("DD_EN_0002_NEWS.txt", "Old news");
        publish("DD_EN_0003_NEWS.txt", "New gauges for your car");
        publish("DD_DE_0004_NEWS.txt", "Neue Anzeigen");
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
        awaitRequests(1);
        assertTrue(news.requests().get(0).startsWith("POST http://download.example/news/news.php"));
        // The downloaded item lands in the app's data directory under the same name it had on the
        // server.
        assertTrue(new File(data, "DD_EN_0003_NEWS.txt").isFile());

        // the next screen that comes up shows them, once
        menu.pause().resume();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof NewsPopup && popup.isShowing());
        assertEquals("New gauges for your car\n", ((TextView) popup.findViewById(R.id.text)).getText().toString());
        // The button is disabled when the popup first shows. The test idles three seconds of
        // looper time before the screenshot and the click.
        assertFalse(popup.findViewById(R.id.button).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screenshot.save(menu.get(), Screenshot.file("news-popup"));
        popup.findViewById(R.id.button).performClick();
        assertFalse(popup.isShowing());
        // Closing the popup stores the shown number. The next resume finds nothing newer and
        // raises no dialog, so the latest dialog is still the old popup.
        assertEquals("0003", Prefs.NewsPrefs.newsLastShown.getValue());
        menu.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() == popup);

        // within 12 h the server is not asked again; after them it is, for news newer than 0003
        assertEquals(1, news.requests().size());
        // Thirteen hours back puts the last check past the 12-hour gate, so the next resume asks
        // the server again.
        Prefs.NewsPrefs.dailyCheck.setValue(System.currentTimeMillis() - 13 * 3600 * 1000L);
        menu.pause().resume();
        awaitRequests(2);
        // The second request carries the last shown number as datum.
        assertTrue(news.requests().get(1).contains("datum=0003"));
        // nothing newer: the shown news stay
        assertTrue(new File(data, "DD_EN_0003_NEWS.txt").isFile());
    }
}
