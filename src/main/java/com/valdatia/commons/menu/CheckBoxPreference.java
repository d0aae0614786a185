/*
 * Preference row with a checkbox that stores a boolean under the preference key in the default
 * shared preferences and shows the ein or aus string beside it. onBindView restores the stored
 * value, false when absent, and each toggle writes it back with commit and refreshes the label.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.ViewIds;

/**
 * Checkbox Preference
 * 
 */
public class CheckBoxPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

	private TextView valueText;

	/* -------------------------------------------------------------------------------------------- */

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(LayoutIds.cb);
	}

	@Override
	protected void onBindView(View view) {
		valueText = (TextView) view.findViewById(ViewIds.einAus);
		valueText.setTextSize(MenuActivity.textSizeScale);
		// valueText is assigned just above because updateLabel, here and from onCheckedChanged,
		// writes into it.
		updateLabel(getPersistedBoolean(false));
		CheckBox cBox = (CheckBox) view.findViewById(ViewIds.checkbox_single);
		// The listener is attached before setChecked, so restoring a stored true fires
		// onCheckedChanged, which writes true back and sets the label again.
		cBox.setOnCheckedChangeListener(this);
		cBox.setChecked((getPersistedBoolean(false)));
		TextView title = (TextView) view.findViewById(ViewIds.checkbox_pref_title);
		title.setText(getTitle());
		title.setTextSize(MenuActivity.textSizeScale);
		super.onBindView(view);

	}

	/* -------------------------------------------------------------------------------------------- */

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		e.putBoolean(getKey(), isChecked).commit();
		updateLabel(isChecked);
	}

	private void updateLabel(boolean checkboxStatus) {
		if (checkboxStatus) {
			valueText.setText(getContext().getString(StringIds.ein));
		} else {
			valueText.setText(getContext().getString(StringIds.aus));

		}
	}
}
