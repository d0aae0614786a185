/*
 * Clickable preference row that carries a string value from its XML attributes and colors its
 * title with color_selected when that value equals the stored setting for its key. Seven keys are
 * checked, each against its own stored default; for any other key the row is never highlighted.
 * Click handling is passed on to IconPref.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdatia.commons.ColorIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.StyleableIds;

/**
 * Liste im Controller Stil d.h. die jeweilige View wird als Klickbar Button behandelt. (Responsive Look)
 * 
 */
public class ClickPref extends IconPref {

	// Ist diese Preference auswählbar?
	private boolean selectable;

	private String value;

	/* -------------------------------------------------------------------------------------------- */

	public ClickPref(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public ClickPref(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);

		TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.com_valdatia_commons);
		// Attribute index 11 gives the value compared in onBindView, index 2 the selectable flag,
		// false when absent.
		value = a.getString(11);
		selectable = a.getBoolean(2, false);
		a.recycle();
		notifyChanged();
	}

	/* -------------------------------------------------------------------------------------------- */

	public final String getValue() {
		return value;
	}

	public final boolean isSelectable() {
		return selectable;
	}

	/* -------------------------------------------------------------------------------------------- */

	public void onBindView(View view) {
		TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
		titleTextView.setTextSize(MenuActivity.textSizeScale);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Selektieren
		boolean select;
		int selectedColor = getContext().getResources().getColor(ColorIds.color_selected);
		String key = getKey();
		String value = this.value;

		// Each key is compared against its stored string with a fixed fallback, so an unset
		// setting still marks the default row; e.g. with nothing stored under
		// pref_td_option_Profil_w2 the row whose value is 2 is highlighted.
		if (key.equals("pref_td_farbwahl")) {
			select = value.equals(sp.getString("pref_td_farbwahl",
					"pref_td_farbwahl_Geschwindigkeit"));
		} else if (key.equals("pref_td_option_Profil_w3")) {
			select = value.equals(sp.getString("pref_td_option_Profil_w3", "7"));
		} else if (key.equals("pref_td_option_Profil_w2")) {
			select = value.equals(sp.getString("pref_td_option_Profil_w2", "2"));
		} else if (key.equals("pref_td_option_Profil_w1")) {
			select = value.equals(sp.getString("pref_td_option_Profil_w1", "1"));
		} else if (key.equals("pref_skin")) {
			// Spezialfall
			String v = sp.getString("pref_skin", String.valueOf(StringIds.pref_skin_default));
			// For this key and pref_video_res every @ is removed from value before comparing, so a
			// value of @1 matches the pref_video_res default 1; the pref_skin default is the
			// resource id written as decimal text.
			select = value.replace("@", "").equals(v);
		} else if (key.equals("pref_video_res")) {
			// Spezialfall
			String v = sp.getString("pref_video_res", "1");
			select = value.replace("@", "").equals(v);
		} else if (key.equals("pref_td_video_skin")) {
			select = value.equals(sp.getString("pref_td_video_skin", "2"));
		} else {
			select = false;
		}

		if (select) {
			TextView titleTextView2 = (TextView) view.findViewById(android.R.id.title);
			titleTextView2.setTextColor(selectedColor);
		}
		super.onBindView(view);
	}

	/* Klick anzeigen u. reagieren. */

	@Override
	protected void onClick() {
		super.onClick();
	}

}
