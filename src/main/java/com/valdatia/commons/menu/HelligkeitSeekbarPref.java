/*
 * Preference with a seek bar for a stored percentage and a checkbox for the system's automatic
 * screen brightness. The constructor snapshots the current media volume and screen brightness into
 * the default shared preferences as multiples of 10 and reads whether the system brightness mode
 * is manual. onCreateView maps the stored int, 50 when absent, onto the bar through minValue,
 * maxValue and step and sets the checkbox from the system mode. Moving the bar stores the new
 * value; toggling the checkbox writes the system brightness mode and then adjusts the window or
 * runs a BrightnessWriter.
 */
package com.valdatia.commons.menu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

/**
 * Preference für die Display-Helligkeit mit Checkbox für automatische Helligkeit
 * 
 */
public final class HelligkeitSeekbarPref extends Preference implements CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private TextView titleText;
	private TextView valueText;
	private CheckBox autoCheckBox;
	private boolean initialized = false;
	private int step;
	private final int minValue;
	private final int maxValue;
	private View view;
	private LayoutInflater inflater;
	private int progress;
	/**
	 * True for any system brightness mode other than manual; stays false if the mode setting
	 * cannot be read.
	 */
	private boolean autoMode = false; // Automatische Helligkeit im System aktiv
	private Boolean autoBrightness;

	private final int defaultValue;
	private String prefKey; // Boolean

	/* -------------------------------------------------------------------------------------------- */

	public HelligkeitSeekbarPref(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initiale Werte aus System-Einstellungen
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		float actVolumeAudio = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolumeAudio = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume is scaled to tenths and truncated, then stored times 10; e.g. volume 7 of 15
		// gives 4.67, truncated to 4, stored as 40.
		int actPercentage = (int) ((actVolumeAudio / maxVolumeAudio) * 10);

		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		e.putInt("pref_global_toene", actPercentage * 10);

		ContentResolver cResolver = getContext().getApplicationContext().getContentResolver();

		// Liefert den Aktuellen Wert der Helligkeit im Bereich von 0-255.

		try {
			int displayBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
			// Same scheme for brightness in 0 to 255: 128 gives 5.02, truncated to 5, stored as
			// 50. If the setting is missing, the key is not written.
			int brightnessValue = (int) (((float) displayBrightness / 255) * 10);
			e.putInt("pref_global_display_helligkeit", brightnessValue * 10);

		} catch (Settings.SettingNotFoundException exception) {
			// Wert nicht verfügbar
		}

		try {
			// Autobrightness?
			if (Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				autoMode = false;
			} else {
				autoMode = true;
			}

		} catch (Settings.SettingNotFoundException exception) {
			// Wert nicht verfügbar
		}

		// One commit covers both snapshot values.
		e.commit();

		// Gespeicherten Auto-Helligkeitswert lesen
		autoBrightness = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false);

		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.com_valdatia_commons);
		step = attributes.getInt(10, 1); // Vorgabe StepSize
		minValue = attributes.getInt(4, 0);
		maxValue = attributes.getInt(5, 100);
		defaultValue = 50;
		prefKey = attributes.getString(14); // Null möglich

		initialized = true;

		attributes.recycle();
	}

	/* -------------------------------------------------------------------------------------------- */

	@Override
	protected final View onCreateView(ViewGroup parent) {
		progress = this.getPersistedInt(defaultValue);
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(LayoutIds.preference_helligkeit_seekbar_checkbox, null);
		seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);

		// Bar positions count steps from minValue: with min 10, max 100 and step 5 the bar has 20
		// - 2 = 18 steps and a stored 50 sits at (50 - 10) / 5 = 8. The listener is attached after
		// setProgress, so this initial position triggers no callback.
		seekBar.setMax(maxValue / step - minValue / step);
		seekBar.setProgress((progress - minValue) / step);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.bringToFront();
		autoBrightness.booleanValue();

		TextView title = ((TextView) view.findViewById(ViewIds.einAus));
		title.setTextSize(MenuActivity.textSizeScale);

		// Checkbox darstellen und Status übernehmen

		autoCheckBox = (CheckBox) view.findViewById(ViewIds.einstellungen_slider_dialog_checkBox);

		autoCheckBox.setChecked(autoMode);
		autoCheckBox.setOnCheckedChangeListener(this);

		// In auto mode the bar is hidden and not clickable, as onCheckedChanged does on a check.
		if (autoMode) {
			seekBar.setVisibility(View.INVISIBLE);
			seekBar.setClickable(false);
		} else {
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setClickable(true);
		}

		titleText = (TextView) view.findViewById(ViewIds.seekbar_pref_title);
		titleText.setText(getTitle());
		titleText.setTextSize(MenuActivity.textSizeScale);

		valueText = (TextView) view.findViewById(ViewIds.current_value);
		valueText.setTextSize(MenuActivity.textSizeScale);
		valueText.setText(Integer.toString(progress) + "%");

		return view;
	}

	/* -------------------------------------------------------------------------------------------- */

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user moves recompute the value: position 8 with min 10 and step 5 gives (10 / 5 +
		// 8) * 5 = 50, shown with a percent sign. Every call persists this.progress, so a change
		// not from the user stores the last value again.
		if (fromUser) {
			// User-seitige Änderungen übernehmen. via SeekBar haben wir immer einen positiven Ausgangswert von
			// 0 - maxWert/stepSize
			// Dieser gilt aufs aktuelle Minimum aufgeadiert mit Faktro Stepsize.
			this.progress = (minValue / step + progress) * step;
			valueText.setText(Integer.toString(this.progress) + "%");
		}
		persistInt(this.progress);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		seekBar.invalidate();
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		seekBar.invalidate();
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		int i;

		autoBrightness = isChecked;
		if (isChecked) {
			seekBar.setClickable(false);
			seekBar.setVisibility(View.INVISIBLE);
			valueText.setVisibility(View.INVISIBLE);
			// 1 and 0 are the platform's automatic and manual values for SCREEN_BRIGHTNESS_MODE,
			// written system-wide below.
			i = 1;
		} else {
			seekBar.setClickable(true);
			seekBar.setVisibility(View.VISIBLE);
			valueText.setVisibility(View.VISIBLE);
			i = 0;
		}

		Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, i);

		if (isChecked) {
			// An autobrightness
			if (getContext() instanceof Activity) {
				WindowManager.LayoutParams params = ((Activity) getContext()).getWindow().getAttributes();
				// -1 is the window's no-override value, so this window follows the system
				// brightness again.
				params.screenBrightness = -1;
				((Activity) getContext()).getWindow().setAttributes(params);
			}
		} else {
			// Aus auto-brightness
			Runnable brightUpdater = new BrightnessWriter(this);
			Thread t = new Thread(brightUpdater);
			// run() is called directly, so the BrightnessWriter executes on the calling thread
			// before this method returns.
			t.run();
		}
	}

}
