/*
 * Menu row that combines a seek bar for an integer setting with a checkbox for a second, boolean
 * setting. The integer is held in the field value and stored under the preference's own key when
 * the user releases the bar. The boolean lives under the key named by the checkKey attribute and
 * is written on every toggle. The bar works in steps: progress p maps to round(p * step +
 * minValue). The title row shows the title, the value and the label.
 */
package com.valdatia.basic.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdatia.basic.customMenu.AttrIds;
import com.valdatia.basic.customMenu.LayoutIds;
import com.valdatia.basic.customMenu.StringIds;
import com.valdatia.basic.customMenu.ViewIds;
import app.ui2.ViewUtils;

/**
 * Menü Seekbar mit Checkbox Klasse
 */
public class CMSeekbarCheck extends Preference implements
		SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Range and step come from the attributes and default to 0, 1 and 0.1; step must not be 0,
	 * since it is a divisor in setSeekProgress and onBindView.
	 */
	final float minValue;
	final float maxValue;
	final float step;

	final String prefKey;
	final String label;

	SeekBar seekBar;
	TextView summaryText;

	private TextView stateText;

	/**
	 * Current value in whole units: read from the preferences in the constructor and updated live
	 * while the user drags.
	 */
	int value = 0;

	public CMSeekbarCheck(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMSeekbarCheck(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);

		setLayoutResource(LayoutIds.seekbarCheck);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		minValue = a.getFloat(AttrIds.minValue, 0);
		maxValue = a.getFloat(AttrIds.maxValue, 1);
		step = a.getFloat(AttrIds.step, 0.1f);
		prefKey = a.getString(AttrIds.checkKey);
		label = a.getString(AttrIds.stringValue);
		// Defaults to minValue; it is rounded because the setting is read and stored as an int.
		float defaultvalue = a.getFloat(AttrIds.defaultValue, minValue);
		a.recycle();

		// setzte value auf vorhandenen Wert ein
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		value = prefs.getInt(getKey(),
				Math.round(defaultvalue));
	}

	void setSeekProgress(int v) {
		// Inverse of the mapping in onProgressChanged: with minValue 10, step 5 and v 25, progress
		// is round((25 - 10) / 5) = 3.
		int progressValue = Math.round((v - minValue) / step);
		seekBar.setProgress(progressValue);
	}

	public void updateStateText(boolean checked) {
		if (checked) {
			stateText.setText(StringIds.stateOn);
		} else {
			stateText.setText(StringIds.stateOff);
		}
	}

	/** akutalisiere Titel */
	void updateSummary() {
		String summary = String.format("%s %d %s", getTitle(), value, label);
		summaryText.setText(summary);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		seekBar = (SeekBar) view.findViewById(ViewIds.seekBar);
		seekBar.setOnSeekBarChangeListener(this);
		// Number of steps across the range: minValue 0, maxValue 1 and step 0.1 give a maximum of
		// 10.
		seekBar.setMax(Math.round((maxValue - minValue) / step));

		summaryText = (TextView) view.findViewById(android.R.id.title);
		ViewUtils.scaleText(summaryText, 0.05f);

		setSeekProgress(value);

		// Schriftart von Status-Text einstellen
		stateText = (TextView) view.findViewById(ViewIds.stateText);
		ViewUtils.scaleText(stateText, 0.05f);

		CheckBox checkBox = (CheckBox) view.findViewById(ViewIds.checkBox);
		checkBox.setOnCheckedChangeListener(this);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// The checkbox state defaults to true when nothing has been stored under checkKey.
		boolean checked = prefs.getBoolean(prefKey, true);
		updateStateText(checked);
		checkBox.setChecked(checked);

		// Schriftart von Titel
		ViewUtils.scaleText(view.findViewById(android.R.id.title), 0.05f);

		updateSummary();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(prefKey, isChecked).commit();
		updateStateText(isChecked);
	}

	/**
	 * Seekbar ändert Wert
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			// Only user drags change value; the programmatic setProgress in setSeekProgress is
			// ignored here. Example: progress 3, step 5 and minValue 10 give 25.
			value = Math.round(progress * step + minValue);
			updateSummary();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// wird nicht gebraucht, ist unbedingt erforderlich für Listener
	}

	/**
	 * Seekbar losgelassen: speichern
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Recomputes the number from the final progress with the same mapping and rounding instead
		// of reading value, then commits synchronously.
		float nexttemp = (seekBar.getProgress() * step + minValue);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(getKey(), Math.round(nexttemp)).commit();
	}

}
