/*
 * A full-screen, dimmed preference screen whose entries come from the XML resource id passed in
 * the "prefXml" intent extra. onCreate loads that XML, attaches click listeners to PfeilPref and
 * ClickPref entries and touch and scroll listeners to the list, and adds the instance to a static
 * stack. onResume rewrites each PfeilPref summary from the string resource id stored under its
 * key. The OK and back buttons drop the newest stack entry and finish with a fade; back presses
 * and button clicks are reported through AppHelper.onMenuAction.
 */
package com.valdatia.commons.menu;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.valdatia.commons.AnimRes;
import com.valdatia.commons.DisplayUtils;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

import java.util.ArrayList;

public class MenuActivity extends PreferenceActivity implements
        OnClickListener {

    // Textgröße, abhängig von der Displaygröße
    public static float textSizeScale = 0F;

    /**
     * Static list of open menu instances in creation order; onDestroy removes the instance itself
     * and the OK handlers remove the last entry.
     */
    static ArrayList activityStack = new ArrayList();
    private Button okButton;
    private View okBackButton;
    private BroadcastReceiver batteryReceiver;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lautstärke !!
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature has to come before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        // einmal beim Starten die Ermittlung der Skalierung
        textSizeScale = DisplayUtils.scaledTextSize(this, 0.053f, true);
        setContentView(LayoutIds.menu_activity_layout);
        activityStack.add(this);
        SharedPreferences sh_Pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // A missing "clicked" key yields the pref_nA text, which contains itself, so the XML is
        // loaded. Any other stored text is reset to pref_nA and no XML is added on this start, so
        // the loop below finds no screen.
        if (!sh_Pref.getString("clicked", getString(StringIds.pref_nA))
                .contains(getString(StringIds.pref_nA))) {
            // letzten Klick zurücksetzen
            SharedPreferences.Editor edit = sh_Pref.edit();
            edit.putString("clicked", getString(StringIds.pref_nA));
            edit.commit();
        } else {
            int id = 0;

            // ermittle Auswahl id
            id = getIntent().getExtras().getInt("prefXml");
            // Requires the "prefXml" extra; getExtras() returns null when the intent carries no
            // extras at all.
            addPreferencesFromResource(id);
        }

        okButton = (Button) findViewById(ViewIds.menue_activity_ok_button);
        okButton.setTextSize(DisplayUtils.scaledTextSize(this,
                0.064f, true));
        okButton.setOnClickListener(this);

        okBackButton = findViewById(ViewIds.menue_activity_ok_back);
        okBackButton.setOnClickListener(this);
        // Only the OK button is visible at first.
        okBackButton.setVisibility(View.GONE);

        // Klick-Listener für Pfeil- und Click-Preferences setzen
        PreferenceScreen a = getPreferenceScreen();
        // Only the top-level entries of the screen are scanned, so entries inside nested screens
        // get no listener here.
        for (int i = 0; a != null && i < a.getPreferenceCount(); i++) {
            Preference p = a.getPreference(i);

            if (p instanceof PfeilPref) {
                p.setOnPreferenceClickListener(new PfeilClickListener(this));

            } else if (p instanceof ClickPref) {
                p.setOnPreferenceClickListener(new ClickPrefListener(this, p));
            }
        }

        // Listener für die Liste setzen
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnTouchListener(new ListTouchListener(this));

        listView.setScrollbarFadingEnabled(false);
        listView.setOnScrollListener(new ListScrollListener(this));

        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    // ignoriere LAutstärketastenKlick
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so they never reach the default handling behind
        // setVolumeControlStream.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        AppHelper.onMenuAction();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        activityStack.remove(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Makes the visible rows rebind when the screen comes back into view.
        listView.invalidateViews();
        PreferenceScreen pps = this.getPreferenceScreen();
        for (int i = 0; pps != null && i < pps.getPreferenceCount(); i++) {
            Preference pref = pps.getPreference(i);

            if (pref instanceof PfeilPref) {

                SharedPreferences defPrefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // The stored value is a string resource id written as decimal text. When the key
                // is missing, the pref_nA id itself is the default, so the summary shows that
                // text. A non-numeric stored value makes Integer.valueOf throw
                // NumberFormatException.
                String colorName = defPrefs.getString(pref.getKey(),
                        Integer.toString(StringIds.pref_nA));
                colorName = (getString(Integer.valueOf(colorName)));

                ((PfeilPref) pref).setSummary(colorName);

            }
        }
        super.onResume();
        this.overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The empty catch swallows the IndexOutOfBoundsException that remove(size() - 1) throws
        // when the stack is already empty; onDestroy later removes this instance again if it is
        // still listed.
        if (id == okButton.getId() || id == okBackButton.getId()) {
            try {
                activityStack.remove(activityStack.size() - 1);
            } catch (Exception e) {
            }
            this.overridePendingTransition(AnimRes.fade_in, AnimRes.fade_out);

            this.finish();
        }
        // Reported after finish is requested; onBackPressed reports the same action before going
        // back.
        AppHelper.onMenuAction();
    }

}
