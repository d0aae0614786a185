/*
 * Shows a splash layout at startup and posts a message to the SplashHandler two seconds later. The
 * field comment says this message switches to the notice text. initViews puts the disclaimer
 * layout in the centre area and hides the back and settings buttons. It adds an agree button wired
 * to a GpsStatusListener, then fills and sizes the two disclaimer texts.
 */
package com.valdatia.commons;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.valdatia.commons.main.AppHelper;
import com.valdatia.commons.main.DDActivity;

/**
 * Nutzungshinweis und Start
 */
public class Disclaimer extends DDActivity {
    /** wechselt nach dem Splash zum Hinweistext */
    final Handler handler = new SplashHandler(this);

    public Disclaimer() {
	super(StringIds.wichtige_hinweise);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setBaseContentView(LayoutIds.splash);
	// Message 0 arrives after 2000 ms, which is how long the splash layout stays visible.
	handler.sendEmptyMessageDelayed(0, 2 * 1000);
    }

    /** zeigt den Hinweistext mit Zustimmungs-Button */
    final void initViews() {
	setLayoutCenter2(LayoutIds.disclaimer);
	// With both buttons hidden, the added agree button is the only control offered on this screen.
	hideBackButton();
	hideSettingsButton();

	GpsStatusListener agreeListener = new GpsStatusListener(this);

	addCenterButton(StringIds.stimmezu, agreeListener);

	TextView disclaimer1 = (TextView) findViewById(ViewIds.disclaimertext);
	disclaimer1.setText(StringIds.dd_disclaimer_oben);
	// Both disclaimer texts use the same size factor, 0.05.
	AppHelper.fonts.setTextSize((View) disclaimer1, 0.05f);

	TextView disclaimer2 = (TextView) findViewById(ViewIds.kalibrierung);
	disclaimer2.setText(StringIds.dd_disclaimer_unten);
	AppHelper.fonts.setTextSize((View) disclaimer2, 0.05f);
    }
}
