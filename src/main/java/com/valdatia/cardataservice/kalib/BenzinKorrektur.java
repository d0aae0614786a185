/*
 * Lets the user pick a consumption correction factor between 0.50 and 1.50 on a wheel labelled −50
 * % to +50 %. RechteSeiteView shows the corrected average consumption as a preview. onCreate
 * resolves the vehicle FIN from the "fin" extra or from the current vehicle and rejects null. It
 * then loads the current factor, positions the wheel and posts a message to the handler 100 ms
 * later. showCorrectionView, setFactorFromPosition and saveKorrektur are package-private, so other
 * classes in this package can drive the view switch, the factor updates and the save. onDestroy
 * removes the pending message and frees the preview bitmap.
 */
package com.valdatia.cardataservice.kalib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatia.cardataservice.IdRes;
import com.valdatia.cardataservice.LayoutRes;
import com.valdatia.cardataservice.StringRes;
import com.valdatia.cardataservice.auto_erkenn.ArrayWheelAdapter;
import com.valdatia.commons.DisplayUtils;
import com.valdatia.commons.database.KorrekturDatabase;
import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.wheel.WheelView;

/**
 * Fragt den Korrekturfaktor für den Fahrzeugverbrauch ab.
 * Beim Speichern wird dieser im aktuellen Datensatz angepasst, als auch wird der Korrekturfaktor zur FIN
 * gespeichert.
 */
public class BenzinKorrektur extends Activity {

    /** Nachricht für den Handler */
    final static int MSG_TIMEOUT = 0;

    /** zeigt den korrigierten Durchschnittsverbrauch an */
    RechteSeiteView rechteSeite;

    /** aktueller Korrekturwert */
    float korrektur = 1.0f;

    /** aktuelle FIN, zu der wir den Korr-Wert speichern */
    private String fin;

    /** aktuelle Einheit für Durchschnittsverbrauch */
    String unit;

    /** Control für das eigentliche Korrektur-drehrad */
    private WheelView wheel;

    boolean active = true;
    /** zeitgesteuerter Handler, startet kurz nach dem Erzeugen */
    Handler handler = new CorrectionHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.benzinkorrektur);

        // FIN, die korrigiert werden soll.
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // An explicit "fin" extra takes precedence; without one, the FIN of the current vehicle is
        // used.
        if (extras != null && extras.containsKey("fin")) {
            fin = intent.getExtras().getString("fin");
        } else {
            fin = AppHelper.getCurrentVehicle().getFin();
        }

        // A FIN is required because saveKorrektur stores the factor under it.
        if (fin == null) {
            throw new IllegalArgumentException("BenzinKorrektur fin war null");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen height in pixels is the reference length the preview view uses to size its
        // bitmap and fonts.
        int maxlength = metrics.heightPixels;

        TextView header = (TextView) findViewById(IdRes.header_title);
        header.setText(StringRes.bkorr_headertitel);
        AppHelper.fonts.styleHeader(header);
        
        TextView text = (TextView) findViewById(IdRes.text);
        text.setText(StringRes.bkorr_anleitungstext);
        AppHelper.fonts.styleText(text, 0.05f);
        text.setTextColor(Color.WHITE);

        unit = AppHelper.settings.units.getConsumptionUnit();

        rechteSeite = (RechteSeiteView) findViewById(IdRes.rechteSeite);

        // The starting factor always comes from the current vehicle, even when the FIN was passed
        // in the intent.
        korrektur = AppHelper.getCurrentVehicle().getKorrekturFaktor();
        rechteSeite.setSize(maxlength);
        rechteSeite.setScale(korrektur);

        Button cancelButton = (Button) findViewById(IdRes.button_abbrechen);
        cancelButton.setTextSize(DisplayUtils.scaledTextSize(this, 0.064f, true));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        final Button okButton = (Button) findViewById(IdRes.button_ok);
        okButton.setTextSize(DisplayUtils.scaledTextSize(this, 0.064f, true));
        okButton.setOnClickListener(new OkClickListener(this, okButton));

        wheel = (WheelView) findViewById(IdRes.wheel);
        String wheelText[] = new String[101];
        for (int i = 0; i < wheelText.length; i++) {
            // Item i shows i−50 with an explicit sign, so the labels run from "-50 %" through "+0
            // %" to "+50 %".
            wheelText[i] = String.format("%+d %%", i - 50);
        }
        ArrayWheelAdapter wheelAdapter = new ArrayWheelAdapter(this, wheelText, 0);
        wheel.setViewAdapter(wheelAdapter);

        // Inverse of setFactorFromPosition: a factor of 1.00 selects item 50 and a factor of 1.12
        // selects item 62.
        int current = Math.round((korrektur - 1.0f) * 100) + 50;
        wheel.setCurrentItem(current);
        WheelChangeListener wheelChangeListener = new WheelChangeListener(this);
        wheel.addChangingListener(wheelChangeListener);

        // Starts the delayed message; onDestroy removes it if the activity closes first.
        handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 100);
    }

    /**
     * Zeigt das Faktor-Wheel und den Zahlenwert für den Durchschnittsverbrauch an.
     */
    final void showCorrectionView() {
        // Replaces the instruction text with the wheel and the preview.
        findViewById(IdRes.text).setVisibility(View.GONE);
        findViewById(IdRes.view1).setVisibility(View.VISIBLE);
        findViewById(IdRes.view2).setVisibility(View.VISIBLE);
        findViewById(IdRes.wheel).setVisibility(View.VISIBLE);
        findViewById(IdRes.rechteSeite).setVisibility(View.VISIBLE);
    }

    /**
     * Ermittelt den Faktor anhand der übergebenen Position des WheelView und setzt ihn
     */
    final void setFactorFromPosition(int value) {
        // For example, position 62 gives 1.12, position 50 gives 1.00 and position 0 gives 0.50.
        // The preview is not rescaled here.
        korrektur = (value - 50) / 100.0f + 1.0f;
    }

    /** Speichert den aktuellen Korrektur-Wert */
    final void saveKorrektur() {
        // Updates the live car data and also persists the factor keyed by the FIN resolved in
        // onCreate.
        AppHelper.getMain().getCarData().setKorrekturFaktor(korrektur);
        KorrekturDatabase.saveKorrektur(fin, korrektur);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending message keeps the handler from acting on a destroyed activity.
        handler.removeMessages(MSG_TIMEOUT);
        // setSize has run in onCreate, so the background bitmap exists when it is recycled here.
        rechteSeite.recycleBitmap();
        super.onDestroy();
    }
}
