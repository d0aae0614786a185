/*
 * Lets the user set the fuel price per litre or per gallon with four digit wheels and a currency
 * wheel, and stores it as a price per litre. onCreate reads "pref_spritkosten" (default 1.60) and
 * converts it to the chosen gallon size if needed. It splits the price into whole cents and
 * spreads the digits over wheels 0 to 3. onBackPressed reverses this: it adds the digits up,
 * converts back to per litre, saves the price and the currency index, and finishes. The wheels
 * array and the liter flag are set in onCreate and read in onBackPressed, so onCreate must have
 * run first.
 */
package com.valdatia.cardataservice.benzinpreis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.cardataservice.ArrayRes;
import com.valdatia.cardataservice.IdRes;
import com.valdatia.cardataservice.LayoutRes;
import com.valdatia.cardataservice.StringRes;
import com.valdatia.cardataservice.auto_erkenn.ArrayWheelAdapter;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.wheel.WheelView;

/**
 * Preiseingabe für Benzin
 */
public class SpritEingabe extends Activity {

    /**
     * Slots 0–3 hold the hundreds, tens, ones and cents wheels; slot 4 holds the currency wheel.
     */
    WheelView[] wheels;
    /**
     * Caches the unit choice from onCreate so that onBackPressed converts back with the same unit
     * the wheels were filled with.
     */
    boolean liter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // VollBild
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dims whatever lies behind this window, in addition to removing the title bar.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // While this screen is shown, the hardware volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(LayoutRes.bpreis);


        // Layout
        final TextView literPreis = (TextView) findViewById(IdRes.bzkosten);
        float textSize = 0.05f;
        AppHelper.fonts.setTextSize((View) literPreis, textSize);
        // Decides both the label text and whether the stored per-litre price is converted to a
        // gallon price.
        liter = AppHelper.settings.units.isLiter();
        String fuel = "";
        if (liter) {
            fuel = getString(StringRes.unit_Verbrauch_Liter);
        } else {
            fuel = getString(StringRes.unit_Verbrauch_Gallonen_menu);
        }
        // The label combines the "choose price" text with the unit word for litre or gallon.
        literPreis.setText(getString(StringRes.literpreis_waehlen) + " " + fuel);

        final TextView headerTitle = (TextView) findViewById(IdRes.header_title);
        headerTitle.setText(StringRes.TD_Stats_R4_7);
        AppHelper.fonts.styleHeader(headerTitle);

        final Button cancelButton = (Button) findViewById(IdRes.confirmCarDialog_buttonOK);
        float buttonTextSize = 0.064f;
        AppHelper.fonts.setTextSize((View) cancelButton, buttonTextSize);
        cancelButton.setOnClickListener(new ConfirmClickListener(this));

        // wheels
        String[] wheel100s = new String[10];
        // Labels "0" to "9" for the three single-digit wheels.
        for (int i = 0; i < wheel100s.length; i++) {
            wheel100s[i] = Integer.toString(i);
        }
        String[] wheelCent = new String[100];
        // Labels "00" to "99", so the wheel item index equals the cent value.
        for (int i = 0; i < wheelCent.length; i++) {
            if (i < 10) {
                wheelCent[i] = "0" + Integer.toString(i);
            } else {
                wheelCent[i] = Integer.toString(i);
            }
        }

        // lese Kosten pro Liter aus den Einstellungen
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference always holds a price per litre, whatever unit is displayed.
        float literkosten = preferences.getFloat("pref_spritkosten", 1.60f);

        if (!liter) {
            if (AppHelper.settings.units.isUsGallon()) { // gallonen (US)
                // The price per litre times 3.785411784 litres gives the price per US gallon; for
                // example, 1.60 becomes about 6.06.
                literkosten = (float) (literkosten * 3.785411784);
            } else { // gallonen (uk)
                // The price per litre times 4.54609 litres gives the price per imperial gallon.
                literkosten = (float) (literkosten * 4.54609);
            }
        }

        // Sized for five wheels, but the currency wheel in slot 4 is looked up later, after the
        // price digits are set.
        wheels = new WheelView[5];
        wheels[0] = (WheelView) findViewById(IdRes.wheel1);
        wheels[1] = (WheelView) findViewById(IdRes.wheel2);
        wheels[2] = (WheelView) findViewById(IdRes.wheel3);
        wheels[3] = (WheelView) findViewById(IdRes.wheel4);

        wheels[0].setViewAdapter(new ArrayWheelAdapter(this, wheel100s, 0));
        wheels[1].setViewAdapter(new ArrayWheelAdapter(this, wheel100s, 0));
        wheels[2].setViewAdapter(new ArrayWheelAdapter(this, wheel100s, 1));
        wheels[3].setViewAdapter(new ArrayWheelAdapter(this, wheelCent, 0));

        // wheelListener
        WheelChangeListener change = new WheelChangeListener(this);
        wheels[0].addChangingListener(change);
        wheels[1].addChangingListener(change);
        wheels[2].addChangingListener(change);
        wheels[3].addChangingListener(change);


        // For example, 1.60 gives 160 cents, so the wheels show 0, 0, 1 and 60; the US gallon
        // price of 6.0566 rounds to 606, shown as 0, 0, 6 and 06.
        int preisCent = Math.round(literkosten * 100);
        wheels[0].setCurrentItem(preisCent / 10000);
        wheels[1].setCurrentItem(preisCent % 10000 / 1000);
        wheels[2].setCurrentItem(preisCent % 1000 / 100);
        wheels[3].setCurrentItem(preisCent % 100);

        // The stored currency index selects an item in the waehrungen_symbol array; it defaults to
        // 0.
        int waehrungid = preferences.getInt("pref_waehrungsid", 0);
        wheels[4] = (WheelView) findViewById(IdRes.wheel5);
        wheels[4].setViewAdapter(new ArrayWheelAdapter(this, getResources().getStringArray(ArrayRes.waehrungen_symbol), 0));
        wheels[4].setCurrentItem(waehrungid);
        wheels[4].addChangingListener(change);

        final TextView punkt = (TextView) findViewById(IdRes.punkt);
        punkt.setText(" .");
        textSize = 0.15f;
        AppHelper.fonts.setTextSize((View) punkt, textSize);
    }

    @Override
    public void onBackPressed() {
        // Liter Benzinpreis
        float briefA = 0.0f;
        // Rebuilds the price from the wheel positions: the first three wheels count hundreds, tens
        // and ones, and the cents wheel counts hundredths.
        briefA = briefA + 100 * wheels[0].getCurrentItem();
        briefA = briefA + 10 * wheels[1].getCurrentItem();
        briefA = briefA + 1 * wheels[2].getCurrentItem();
        briefA = briefA + wheels[3].getCurrentItem() / 100.0f;

        if (!liter) {
            if (AppHelper.settings.units.isUsGallon()) { // gallonen (US)
                // Converts a gallon price back to a per-litre price. A round trip can drift
                // slightly: 6.06 per US gallon is saved as about 1.6009.
                briefA = (float) (briefA / 3.785411784);
            } else { // gallonen (uk)
                briefA = (float) (briefA / 4.54609);
            }
        }

        // commit() writes synchronously, so both values are stored before the activity finishes.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putFloat("pref_spritkosten", briefA).putInt("pref_waehrungsid", wheels[4].getCurrentItem()).commit();
        finish();
        AppHelper.finishTransition();
    }
}
