/*
 * An integer preference edited with a SeekBar plus a checkbox that turns it on or off. The
 * checkbox state is stored as a boolean under its own key, read from styleable index 14. The
 * constructor reads range, step, unit and that key, and loads the stored checkbox state.
 * onCreateView inflates the row, places the thumb at the persisted value and shows it in the title
 * with "m/s²". Slider moves persist the value and rewrite the title, and checkbox toggles save the
 * flag and relabel the on/off text.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valdatia.commons.FormatUtils;
import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

public final class SeekbarWithCheckbox extends Preference implements
		OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	boolean initialized = false;

	private Context context;
	private LayoutInflater inflater;

	private int currentValue;
	private int step;
	private final int minValue;
	private final int maxValue;

	private View contentView;
	private SeekBar seekBar;
	private TextView titleView;
	private CheckBox checkBox;

	/**
	 * Loaded once in the constructor from a primitive getBoolean, so it is never null; after that,
	 * onCheckedChanged keeps it in step with the checkbox.
	 */
	private Boolean checked;

	// Einheit
	private String unit;

	// Key des Checkbox-Zustands
	private String preferenceKey;

	private final int defaultValue;

	public SeekbarWithCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		final SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		final TypedArray styledAttributes = context.obtainStyledAttributes(
				attrs, StyleableIds.com_valdatia_commons);

		step = styledAttributes.getInt(10, 1);

		unit = styledAttributes.getString(15);

		// Final, so unlike SeekBarPref the range never follows another preference.
		minValue = styledAttributes.getInt(4, 0);
		maxValue = styledAttributes.getInt(5, 100);
		defaultValue = 50;

		preferenceKey = styledAttributes.getString(14);
		styledAttributes.recycle();

		checked = sharedPrefs.getBoolean(preferenceKey, false);

		this.initialized = true;

	}

	@Override
	protected final View onCreateView(ViewGroup parent) {

		// Read again on every view creation, so a rebuilt row shows the latest persisted value
		// rather than a stale field.
		currentValue = getPersistedInt(defaultValue);

		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(LayoutIds.preference_seekbar_checkbox,
				null);

		if (unit == null) {
			unit = "";
		}

		seekBar = ((SeekBar) contentView.findViewById(ViewIds.seek_bar));
		// Same step mapping as SeekBarPref: min 0, max 100 and step 1 give 100 steps, and the
		// value 50 sits at progress 50.
		seekBar.setMax(maxValue / step - minValue / step);// Range
		// (steps)
		seekBar.setProgress((currentValue - minValue) / step);// current

		seekBar.setOnSeekBarChangeListener(this);
		// Raises the bar above its siblings in drawing and touch order.
		seekBar.bringToFront();

		// Needs contentView, which is assigned just above; for the same reason updateStateLabel
		// can only run after onCreateView.
		updateStateLabel(checked);

		checkBox = ((CheckBox) contentView
				.findViewById(ViewIds.einstellungen_slider_dialog_checkBox));
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
		// The bar starts non-clickable when off; onCheckedChanged switches this back on.
		if (!checked)
			seekBar.setClickable(false);

		titleView = (TextView) contentView
				.findViewById(ViewIds.seekbar_pref_title);
		titleView.setTextSize(MenuActivity.textSizeScale);

		// Example: title "Limit" and value 12 give "Limit 12 m/s²", with FormatUtils.valueFormat
		// deciding how the number is written.
		titleView.setText(getTitle() + " " + FormatUtils.valueFormat.format(currentValue) + " m/s²");

		((TextView) contentView.findViewById(ViewIds.einAus))
				.setTextSize(MenuActivity.textSizeScale);

		return contentView;
	}

	private void updateStateLabel(boolean status) {
		if (status) {
			((TextView) contentView.findViewById(ViewIds.einAus))
					.setText(context.getString(StringIds.ein));
		} else {
			((TextView) contentView.findViewById(ViewIds.einAus))
					.setText(context.getString(StringIds.aus));
		}
	}

	@Override
	public final void onProgressChanged(SeekBar seekBarP, int progress,
			boolean fromUser) {
		// Every change is persisted, including ones with fromUser false, whatever the checkbox
		// state. With min 0, step 1 and progress 12, the value is 12.
		currentValue = ((minValue / step) + progress) * step;// Nettowert

		titleView.setText(getTitle() + " " + FormatUtils.valueFormat.format(currentValue) + " m/s²");

		persistInt(currentValue);
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBarP) {
		seekBarP.invalidate();
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBarP) {
		seekBarP.invalidate();
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {

		checked = isChecked;
		seekBar.setClickable(checked);

		// Anzeige ein/aus aktualisieren
		updateStateLabel(isChecked);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		Editor editor = prefs.edit();
		// Stored under preferenceKey, apart from this preference's own integer key, so the value
		// and the on/off state persist independently; commit writes synchronously.
		editor.putBoolean(preferenceKey, checked);
		editor.commit();
	}
}
