package com.valdatia.trackdrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import app.lifecycle.StorageManager;
import standin.bluetooth.ShadowStandinDevice;
import standin.bluetooth.ShadowStandinSocket;
import standin.dongle.CarProfile;
import standin.dongle.StandinDongle;
import standin.gps.StandinGps;
import testutil.Cars;
import testutil.LinkedApp;
import testutil.Phone;
import testutil.Tracks;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandinDevice.class, ShadowStandinSocket.class}, qualifiers = "w640dp-h360dp-land-hdpi",
        instrumentedPackages = {"com.valdatia.trackdrive", "app.dongle"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeDemoTrack {

    @Test
    public void make() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1714817700000L));
        Application app = RuntimeEnvironment.getApplication();
        String profile = "vin=WDD2040080A000001; fuel=petrol; displacement=1796; power=135; coolant=85; 0 0 900 on; 30 0 850 on; 36 30 2600 on; 42 50 2100 on; 60 50 2100 on; 66 80 3400 on; 80 100 2900 on; 95 100 2900 on; 102 60 1900 on; 112 60 1900 on; 120 30 1600 on; 130 50 2200 on; 150 50 2200 on; 158 0 850 on; 900 0 850 on";
        StandinDongle dongle = LinkedApp.start(profile, true);
        MainMenu menu = Cars.identifyFromDatabase();
        Tracks.phone();
        StandinGps.follow(dongle, Paths.get("stubs/host/standin/gps/town.route"));
        Intent open = Phone.tapTile(menu, app.getString(R.string.tx_TrackDrive));
        TrackDriveWelcomeScreen w = Robolectric.buildActivity(TrackDriveWelcomeScreen.class, open).setup().get();
        Tracks.tapMenu(w, 0);
        ActivityController<TrackDriveV2> c = Robolectric.buildActivity(TrackDriveV2.class,
                shadowOf(w).getNextStartedActivity()).setup();
        TrackDriveV2 td = c.get();
        while (dongle.carTime() < 162) StandinDongle.advance(1000);
        td.findViewById(R.id.menu_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        StandinDongle.advance(1000);
        c.pause().stop().destroy();
        File folder = new File(Environment.getExternalStorageDirectory() + StorageManager.getFolderName());
        File out = new File("/tmp/demo");
        out.mkdirs();
        for (String db : new String[]{"DriveDeck.db", "TDMarker.db", "Fahrzeugdatenbank.db"})
            Files.copy(new File(folder, db).toPath(), new File(out, db).toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (File f : folder.listFiles())
            if (f.isDirectory()) for (File g : f.listFiles())
                Files.copy(g.toPath(), new File(out, g.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("DEMO done " + java.util.Arrays.toString(out.list()));
    }
}
