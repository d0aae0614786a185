/*
 * An integer preference edited with a SeekBar over minValue..maxValue in multiples of step. It can
 * be bounded by another preference: with a min dependency the lower bound sits above that value,
 * and with a max dependency the upper bound sits below it. The constructor copies the current
 * music volume and screen brightness into two preferences and registers for preference changes.
 * onCreateView builds the row and fixes the range, and onProgressChanged persists user moves that
 * respect the dependency. onSharedPreferenceChanged shifts the range when the linked value
 * changes, so it uses views that exist only after onCreateView.
 */
package com.valdatia.commons.menu;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

// Preference mit Seekbar, optional abhängig vom Wert einer anderen Seekbar
public final class SeekBarPref extends Preference implements
        OnSharedPreferenceChangeListener, SeekBar.OnSeekBarChangeListener {


    private SeekBar seekBar;
    private TextView currentValueView;
    private int currentValue;
    private int minValue;
    private int maxValue;
    private int step;
    private View contentView;
    private String maxDependencyKey;
    private String minDependencyKey;
    private boolean hasMinDependency = false;
    private boolean hasMaxDependency = false;
    private final int defaultValue;
    private String unitRef;
    private TextView unitView;

    public SeekBarPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        final AudioManager audioManager = (AudioManager) getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        final float maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final float volume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // Example: volume 7 of a maximum of 15 gives 0.466..., so intPercent is 4 and 40 is
        // stored, i.e. whole tenths times ten.
        final float percent = volume / maxVolume;
        final int intPercent = (int) (percent * 10);

        // aktuelle Systemwerte für Lautstärke und Helligkeit übernehmen
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        Editor editor = prefs.edit();
        editor.putInt("pref_global_toene", intPercent * 10);

        ContentResolver cr = getContext().getApplicationContext()
                .getContentResolver();
        try {
            final float systemBrightness = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS);
            // Brightness 0..255 is rounded down to tens the same way: 200 gives 0.784, then 7,
            // then 70 is stored. When the setting is missing, only the volume key is committed.
            editor.putInt("pref_global_display_helligkeit",
                    (int) (((float) systemBrightness / 255f) * (float) 10)
                            * 10);
        } catch (SettingNotFoundException e) {
            // Display-Helligkeit
            // nicht gefunden
        }

        // Runs in every SeekBarPref constructor, so each inflation overwrites both keys with the
        // current system values.
        editor.commit();

        // zum Erkennen von Preference-Changes
        final SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Registered before any view exists; see the dependency on onCreateView in
        // onSharedPreferenceChanged.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs,
                StyleableIds.com_valdatia_commons);

        // default value:50
        defaultValue = 50;

        // Missing attributes give step 1, bounds 0..100, a null unit and null dependency keys
        // (indices 13 and 12).
        step = styledAttributes.getInt(10, 1);
        unitRef = styledAttributes.getString(15);
        minValue = styledAttributes.getInt(4, 0);
        maxValue = styledAttributes.getInt(5, 100);
        minDependencyKey = styledAttributes.getString(13);
        maxDependencyKey = styledAttributes.getString(12);

        styledAttributes.recycle();
    }

    // Inflate und setzen des Layouts in Preference Liste
    @Override
    protected final View onCreateView(ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, then wrapped in a new LinearLayout that carries the
        // widget_frame id.
        contentView = inflater.inflate(LayoutIds.preference_seekbar,
                null);

        // Seekbar
        seekBar = (SeekBar) contentView.findViewById(ViewIds.seek_bar);

        final LinearLayout layout = new LinearLayout(getContext());
        layout.addView(contentView);
        layout.setId(android.R.id.widget_frame);

        // current Value abwaegen

        currentValue = getPersistedInt(defaultValue);

        // Vorbereitung für eventuelle Abhaengigkeiten von Seekbars
        Editor ed;
        final SharedPreferences prefs2 = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        Editor editor = prefs2.edit();
        // Written on every view creation with the persisted (or default 50) value.
        editor.putInt("pref_temp_no_dependency", currentValue);
        editor.commit();

        // check minvalue
        if (minDependencyKey != null) {
            // The min dependency takes precedence: when both keys are set, only the lower bound is
            // linked. The flags tell onSharedPreferenceChanged which key to follow.
            hasMinDependency = true;
            hasMaxDependency = false;

            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getContext());

            // Read straight from the default preferences under this key, falling back to 50. The
            // lower bound becomes the linked value plus one: a linked 30 gives minValue 31, and a
            // missing key gives the styled minimum plus one.
            currentValue = prefs.getInt(this.getKey(), defaultValue);

            // Herausfinden der kleinst möglichen Value für seekBar
            minValue = prefs.getInt(minDependencyKey, minValue)
                    + 1;

            // SharedPref Temporär
            ed = prefs.edit();
            ed.putInt("pref_temp_smaller", currentValue);
            ed.commit();
        } else if (maxDependencyKey != null) {
            hasMaxDependency = true;
            hasMinDependency = false;

            final SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getContext());

            // ermitteln des Values welcher bisher gespeichert
            currentValue = sharedPref.getInt(this.getKey(), defaultValue);

            // Herausfinden der groessten möglichen Value für seekBar
            maxValue = sharedPref.getInt(maxDependencyKey, maxValue)
                    - 1;
            // The upper bound becomes the linked value minus one: a linked 70 gives maxValue 69.
            ed = sharedPref.edit();
            ed.putInt("pref_temp_bigger", currentValue);
            ed.commit();
        }

        ((TextView) contentView.findViewById(ViewIds.min_value))
                .setText(Integer.toString(minValue));
        ((TextView) contentView.findViewById(ViewIds.max_value))
                .setText(Integer.toString(maxValue));
        ((TextView) contentView.findViewById(ViewIds.seekbar_pref_title))
                .setText(this.getTitle());

        ((TextView) contentView.findViewById(ViewIds.min_value))
                .setTextSize(MenuActivity.textSizeScale);
        ((TextView) contentView.findViewById(ViewIds.max_value))
                .setTextSize(MenuActivity.textSizeScale);
        ((TextView) contentView.findViewById(ViewIds.seekbar_pref_title))
                .setTextSize(MenuActivity.textSizeScale);

        currentValueView = (TextView) contentView
                .findViewById(ViewIds.current_value);
        currentValueView.setTextSize(MenuActivity.textSizeScale);

        currentValueView.setText(Integer.toString(currentValue));

        unitView = (TextView) contentView
                .findViewById(ViewIds.unit_seekbar_checkbox_pref);
        unitView.setTextSize(MenuActivity.textSizeScale);

        // If the text, with "@" removed, parses as an integer, it is used as a string resource id;
        // otherwise it is shown literally.
        if (unitRef != null) {
            try {
                unitView.setText(getContext().getString(
                        Integer.valueOf(unitRef.replace("@", ""))));
            } catch (NumberFormatException e) {
                // kein Ressourcen-Verweis
                unitView.setText(unitRef);
            }
        } else {
            // falls kein string Name übergeben wurde, setzte Leerstring
            unitRef = "";
            unitView.setText(unitRef);
        }

        // Progress counts steps. With min 0, max 100 and step 5 there are 20 steps, and the value
        // 35 sits at progress 7. Integer division rounds bounds that are not multiples of step
        // toward zero.
        seekBar.setMax(maxValue / step - minValue / step);// Range
        // (steps)
        seekBar.setProgress((currentValue - minValue) / step);// current

        seekBar.setOnSeekBarChangeListener(this);

        return layout;
    }

    // Callback zum einstellen des Seekbar Wertes
    @Override
    public final void onProgressChanged(SeekBar seekBarP, int progress,
                                        boolean fromUser) {
        // Wert soll nur bei click Events übernommen werden
        if (fromUser) {

            // Inverse of the onCreateView mapping. With min 31, step 5 and progress 3, the result
            // is (6 + 3) * 5 = 45, so the value lands on a multiple of step. currentValue changes
            // even when a dependency check below rejects the move; only accepted values are shown
            // and persisted.
            currentValue = ((minValue / step) + progress) * step;// Nettowert

            if (maxDependencyKey != null || minDependencyKey != null) {
                if (maxDependencyKey != null) {
                    final SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(getContext());

                    // The linked maximum is read fresh (50 if unset); the move is accepted only if
                    // the value is strictly below it.
                    final int maxValuePRE = sharedPref.getInt(
                            maxDependencyKey, defaultValue);

                    if (currentValue < maxValuePRE) {
                        // Any callback triggered by setProgress here arrives with fromUser false
                        // and is ignored above, so there is no loop.
                        seekBar.setProgress((currentValue - minValue) / step);
                        currentValueView.setText(Integer
                                .toString(currentValue));

                        persistInt(currentValue);
                    }
                }
                if (minDependencyKey != null) {
                    final SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(getContext());

                    // Mirror rule: the move is accepted only if the value is strictly above the
                    // linked minimum.
                    final int minValuePRE = sharedPref.getInt(
                            minDependencyKey, defaultValue);

                    if (currentValue > minValuePRE) {
                        seekBar.setProgress((currentValue - minValue) / step);
                        currentValueView.setText(Integer
                                .toString(currentValue));

                        persistInt(currentValue);
                    }
                }
            } else {// Normaler Fall, keine Abhaengigkeit von sonstigen Seekbars
                seekBar.setProgress((currentValue - minValue) / step);
                currentValueView.setText(Integer.toString(currentValue));

                persistInt(currentValue);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
                                                String key) {
        int pre;
        // Fires for every key in the default preferences, including this preference's own writes
        // and the temp keys; only the linked key with its matching flag does anything.
        if (key.equals(minDependencyKey) && hasMinDependency) {

            pre = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt(minDependencyKey, -1);

            // -1 means the key is missing. The new lower bound is pre + step (pre 30, step 5 gives
            // 35), while onCreateView uses pre + 1.
            if (pre != -1) {// Rest wird sonst ignoriert, einstellung aus
                minValue = pre + 1 * step;
                seekBar.setMax((maxValue - minValue) / step);
                seekBar.setProgress((currentValue - minValue) / step);
                ((TextView) contentView.findViewById(ViewIds.min_value))
                        .setText(Integer.toString(pre + 1 * step));
            }
        }
        if (key.equals(maxDependencyKey) && hasMaxDependency) {
            pre = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getInt(maxDependencyKey, -1);

            if (pre != -1) {// Rest wird sonst ignoriert, einstellung aus

                // The linked value minus one step sets the top progress, counted from zero: pre 80
                // and step 5 give 15 steps and the label 75. maxValue itself is not updated.
                seekBar.setMax((pre - 1 * step) / step);
                seekBar.setProgress((currentValue - minValue) / step);

                ((TextView) contentView.findViewById(ViewIds.max_value))
                        .setText(Integer.toString(pre - 1 * step));

            }
        }
    }
}
