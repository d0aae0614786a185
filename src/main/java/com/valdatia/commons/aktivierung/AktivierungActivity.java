/*
 * Shows the screen where a key is typed in, in one of two modes chosen by the boolean extra
 * neuenkeyeingeben: changing an existing key, or a first activation. onCreate styles the header,
 * sets a KeyInputFilter on the input field and connects the back, cancel and OK buttons to
 * listener classes that receive this activity. startActivation keeps the running ActivationTask in
 * activationTask so that cancelActivation can stop it before the screen closes. In
 * first-activation mode neither the back key nor cancelActivation closes the activity.
 */
package com.valdatia.commons.aktivierung;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

/**
 * Activity für Eingabefeld.
 * Dialogen gibt es nicht.
 */
public class AktivierungActivity extends Activity {

    /** Flag für das Eingeben eines neuen Keys */
    boolean andernd = false;

    /** Inputfeld für den Key */
    EditText eingabefeld;

    /** Aktivierungsthread */
    AsyncTask activationTask;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.aktivierung);

        // Übergeben wurde ein boolean-Extra um zwischen Change und nicht change Key zu unterscheiden
        Bundle bundle = getIntent().getExtras();
        // Without extras, or without that key, andernd stays false and the screen opens in
        // first-activation mode.
        if (bundle != null) {
            if (bundle.containsKey("neuenkeyeingeben"))
                andernd = bundle.getBoolean("neuenkeyeingeben");
        }

        // Header und Footer konfigurieren
        TextView headerText = (TextView) findViewById(ViewIds.header_title);
        AppHelper.viewStyler.styleHeader(headerText);
        if (andernd) {
            headerText.setText(StringIds.aktivierung_header_change);
        } else {
            headerText.setText(StringIds.aktivierung_header_normal);
        }
        AppHelper.viewStyler.scaleText(findViewById(ViewIds.aktivieren), .05f);

        // Eingabefeld einrichten
        eingabefeld = (EditText) findViewById(ViewIds.eingabe);
        AppHelper.viewStyler.scaleText((View) eingabefeld, .05f);

        // Bei der Eingabe ein Eingabepattern vorgeben
        final KeyInputFilter inputFilter = new KeyInputFilter(this);
        // setFilters replaces any filters the field already had, so this filter alone decides
        // which typed characters are accepted.
        eingabefeld.setFilters(new InputFilter[] { inputFilter });

        // OnClickListener konfigurieren
        ImageButton backbutton = (ImageButton) findViewById(ViewIds.backbutton);
        Button cancelButton = (Button) findViewById(ViewIds.button2);
        Button okButton = (Button) findViewById(ViewIds.button);

        // Beim Ändern des Keys Zurückbutton, sonst Abbrechen-Button
        if (andernd) {
            // Change mode offers only the header back button; GONE removes the cancel button from
            // the layout entirely.
            cancelButton.setVisibility(View.GONE);
            backbutton.setOnClickListener(new BackButtonListener(this));
        } else {
            // First activation hides the back button instead and offers the styled cancel button.
            backbutton.setVisibility(View.GONE);
            AppHelper.viewStyler.styleButton((View) cancelButton);
            cancelButton.setOnClickListener(new CancelListener(this));
        }

        // OKbutton
        AppHelper.viewStyler.styleButton((View) okButton);
        okButton.setOnClickListener(new ActivateListener(this));
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // The back key goes through cancelActivation, so outside change mode it does nothing.
        cancelActivation();
    }

    final void cancelActivation() {
        if (andernd) {
            // A started task is cancelled, with interruption allowed, before the activity
            // finishes; if no activation has run yet the field is null and only finish is called.
            if (activationTask != null) activationTask.cancel(true);
            finish();
        }
    }

    /**
     * Methode die den Aktivierungstask erzeugt und als Thread startet.
     */
    final void startActivation(final String validatedKey) {
        // Each call creates a new task and overwrites the stored reference, so cancelActivation
        // only reaches the latest task.
        activationTask = new ActivationTask(this);
        activationTask.execute(validatedKey);
    }

    /**
     * Prüft, ob Internetverbindung besteht.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network; returns true for a connected network and
        // also for one that is still connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
