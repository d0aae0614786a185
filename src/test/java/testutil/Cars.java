package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.drivedeck.MainMenu;
import com.valdatia.drivedeck.home.R;

import standin.dongle.StandinDongle;

/**
 * A car made the way the app makes one: with the main menu open the linked dongle reports a VIN
 * the app does not know, the app opens its identification and the person takes the basic path
 * (name, displacement, petrol or diesel) and confirms. The car is then the current one.
 * Needs LinkedApp.start first (and its shadows).
 */
public final class Cars {

    private Cars() {
    }

    /**
     * Fills in the basic path: name, displacement, and a petrol or diesel checkbox.
     */
    public static MainMenu identify(String name, int displacement, boolean petrol) {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Erkennung erkennung = askedForTheCar();
        erkennung.findViewById(R.id.basicButton).performClick();
        ((EditText) erkennung.findViewById(R.id.nameInput)).setText(name);
        ((EditText) erkennung.findViewById(R.id.displacementInput)).setText(Integer.toString(displacement));
        ((CheckBox) erkennung.findViewById(petrol ? R.id.petrolCheckBox : R.id.dieselCheckBox)).setChecked(true);
        erkennung.findViewById(R.id.confirmButton).performClick();
        // One more second of dongle time lets the app apply the confirmed car.
        StandinDongle.advance(1000);
        return menu;
    }

    /**
     * The same with the engine database (the PRO edition's path): the person confirms the first
     * entry of each wheel (manufacturer, fuel, model, engine, gearbox) and the proposed name. Such
     * a car has a known engine, so the app treats the dongle as the PRO adapter.
     */
    public static MainMenu identifyFromDatabase() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Erkennung erkennung = askedForTheCar();
        erkennung.findViewById(R.id.proButton).performClick();
        // Up to ten confirm taps are made, stopping as soon as the screen finishes; if it has not
        // finished after ten, the test fails.
        for (int i = 0; i < 10 && !erkennung.isFinishing(); i++)
            erkennung.findViewById(R.id.confirmButton).performClick();
        if (!erkennung.isFinishing())
            throw new AssertionError("the identification did not end");
        StandinDongle.advance(1000);
        return menu;
    }

    private static Erkennung askedForTheCar() {
        Intent found = null;
        // The app is given up to 20 steps of 500 ms, that is 10 s of dongle time.
        // getNextStartedActivity consumes each intent, so any other activity started meanwhile is
        // skipped.
        for (int i = 0; i < 20 && found == null; i++) {
            StandinDongle.advance(500);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Erkennung.class.getName().equals(next.getComponent().getClassName()))
                found = next;
        }
        if (found == null)
            throw new AssertionError("the app never asked for the car");
        // The screen is built with the intent that the app started, so it sees the extras that the
        // app passed.
        return Robolectric.buildActivity(Erkennung.class, found).setup().get();
    }
}
