/*
 * Preference that shows up to four checkboxes acting as a single choice and stores the chosen
 * option's int under the preference key. Each option's int comes from a styled attribute, with 100
 * marking an unused option whose box is not made visible. onCreateView builds the view once,
 * caches it, checks the box matching the stored value and wires the listener. onCheckedChanged
 * keeps the chosen box checked and unclickable and the others unchecked, writing the value with
 * commit, and unitLabel supplies the labels beside the boxes.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

/**
 * Mehrere Checkboxen (Radiobutton)
 * 
 */
public final class CheckboxesPreference extends Preference implements CompoundButton.OnCheckedChangeListener {

	private String title1;
	private String title2;
	private String title3;
	private String title4;
	/**
	 * The single inflated view that onCreateView returns on every call; the checkBox fields point
	 * into it.
	 */
	private View view;
	private LayoutInflater inflater;
	private CheckBox checkBox1;
	private CheckBox checkBox3;
	private CheckBox checkBox4;
	private CheckBox checkBox2;
	/**
	 * needsInflate and needsListeners make onCreateView inflate and wire the view only on its
	 * first call; later calls return the same cached view.
	 */
	private boolean needsInflate = true;
	private boolean needsListeners = true;

	// Mögliche Optionen
	private int option1Value;
	private int option2Value;
	private int option3Value;
	private int option4Value;

	/* -------------------------------------------------------------------------------------------- */

	public CheckboxesPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckboxesPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);

		needsListeners = true;
		needsInflate = true;

		TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.com_valdatia_commons);

		// Attributes missing from the XML default to 100, the value every later check treats as no
		// option.
		option1Value = attributes.getInt(6, 100);
		option2Value = attributes.getInt(7, 100);
		option3Value = attributes.getInt(8, 100);
		option4Value = attributes.getInt(9, 100);

		attributes.recycle();
	}

	/* -------------------------------------------------------------------------------------------- */

	@Override
	protected final View onCreateView(ViewGroup parent) {
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (needsInflate) {
			// Inflated without a parent, so the layout's root parameters are not resolved against
			// a container; only options other than 100 get a visible box and label.
			view = inflater.inflate(LayoutIds.preference_checkboxes, null);
			if (option1Value != 100) {
				title1 = unitLabel(option1Value);
				view.findViewById(ViewIds.checkbox_1).setVisibility(View.VISIBLE);
				view.findViewById(ViewIds.checkboxes_1_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(ViewIds.checkboxes_1_title)).setText(title1);
			}
			if (option2Value != 100) {
				title2 = unitLabel(option2Value);
				view.findViewById(ViewIds.checkbox_2).setVisibility(View.VISIBLE);
				view.findViewById(ViewIds.checkboxes_2_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(ViewIds.checkboxes_2_title)).setText(title2);
			}
			if (option3Value != 100) {
				title3 = unitLabel(option3Value);
				view.findViewById(ViewIds.checkbox_3).setVisibility(View.VISIBLE);
				view.findViewById(ViewIds.checkboxes_3_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(ViewIds.checkboxes_3_title)).setText(title3);
			}
			if (option4Value != 100) {
				title4 = unitLabel(option4Value);
				view.findViewById(ViewIds.checkbox_4).setVisibility(View.VISIBLE);
				view.findViewById(ViewIds.checkboxes_4_title).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(ViewIds.checkboxes_4_title)).setText(title4);
			}
			// Cleared only after all four options are set up, so visibility and labels are applied
			// once per instance.
			needsInflate = false;
		}

		((TextView) view.findViewById(ViewIds.checkboxes_pref_title)).setText(getTitle());

		// Listeners go on before setChecked, so checking the stored box here already runs
		// onCheckedChanged, which writes that value again and unchecks the rest.
		if (needsListeners) {
			checkBox1 = (CheckBox) view.findViewById(ViewIds.checkbox_1);
			checkBox2 = (CheckBox) view.findViewById(ViewIds.checkbox_2);
			checkBox3 = (CheckBox) view.findViewById(ViewIds.checkbox_3);
			checkBox4 = (CheckBox) view.findViewById(ViewIds.checkbox_4);

			checkBox1.setOnCheckedChangeListener(this);
			checkBox2.setOnCheckedChangeListener(this);
			checkBox3.setOnCheckedChangeListener(this);
			checkBox4.setOnCheckedChangeListener(this);

			// getPersistedInt falls back to option1Value, so with nothing stored box 1 is chosen;
			// a stored value matching no option leaves the boxes unchanged here. Example: options
			// 1 and 2 with 2 stored checks box 2 and makes it unclickable, so a tap cannot uncheck
			// the only choice.
			if (getPersistedInt(option1Value) == option1Value) {
				checkBox1.setChecked(true);
				checkBox1.setClickable(false);
				checkBox2.setChecked(false);
				checkBox3.setChecked(false);
				checkBox4.setChecked(false);
			} else if (getPersistedInt(option1Value) == option2Value) {
				checkBox1.setChecked(false);
				checkBox2.setChecked(true);
				checkBox2.setClickable(false);
				checkBox3.setChecked(false);
				checkBox4.setChecked(false);
			} else if (getPersistedInt(option1Value) == option3Value) {
				checkBox1.setChecked(false);
				checkBox2.setChecked(false);
				checkBox3.setChecked(true);
				checkBox3.setClickable(false);
				checkBox4.setChecked(false);
			} else if (getPersistedInt(option1Value) == option4Value) {
				checkBox1.setChecked(false);
				checkBox2.setChecked(false);
				checkBox3.setChecked(false);
				checkBox4.setChecked(true);
				checkBox4.setClickable(false);
			}

			needsListeners = false;
		}

		return view;
	}

	/**
	 * Sets the text size of the title and all four option labels on every bind, including labels
	 * of unused options, then lets Preference bind the rest.
	 */
	@Override
	protected final void onBindView(View view) {

		((TextView) view.findViewById(ViewIds.checkboxes_pref_title)).setTextSize(MenuActivity.textSizeScale);
		((TextView) view.findViewById(ViewIds.checkboxes_1_title)).setTextSize(MenuActivity.textSizeScale);
		((TextView) view.findViewById(ViewIds.checkboxes_2_title)).setTextSize(MenuActivity.textSizeScale);
		((TextView) view.findViewById(ViewIds.checkboxes_3_title)).setTextSize(MenuActivity.textSizeScale);
		((TextView) view.findViewById(ViewIds.checkboxes_4_title)).setTextSize(MenuActivity.textSizeScale);
		super.onBindView(view);
	}

	/* -------------------------------------------------------------------------------------------- */

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The editor collects at most one putInt; it is committed only if a checked box moved
		// currentValue away from 100.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		int currentValue = 100;

		// Each branch acts only when its box is now checked. The setChecked(false) calls on the
		// others re-enter this method with an unchecked button, which changes nothing, leaves
		// currentValue at 100 and commits nothing, so only the outer call writes. Example: tapping
		// box 3 stores option3Value, makes box 3 unclickable and boxes 1, 2 and 4 clickable and
		// unchecked.
		if (button.getId() == checkBox1.getId()) {
			if (checkBox1.isChecked()) {
				// The box is already checked, so this setChecked(true) changes no state and fires
				// no listener.
				checkBox1.setChecked(true);
				currentValue = option1Value;
				e.putInt(getKey(), currentValue);
				// deaktivieren und rest aktivieren und restliche Neue deselektierem
				checkBox1.setClickable(false);
				checkBox2.setClickable(true);
				checkBox3.setClickable(true);
				checkBox4.setClickable(true);
				checkBox2.setChecked(false);
				checkBox3.setChecked(false);
				checkBox4.setChecked(false);
			}
		}

		if (button.getId() == checkBox2.getId()) {
			if (checkBox2.isChecked()) {
				checkBox2.setChecked(true);
				currentValue = option2Value;
				e.putInt(getKey(), currentValue);
				checkBox2.setClickable(false);
				checkBox1.setClickable(true);
				checkBox3.setClickable(true);
				checkBox4.setClickable(true);
				checkBox1.setChecked(false);
				checkBox3.setChecked(false);
				checkBox4.setChecked(false);
			}
		}

		if (button.getId() == checkBox3.getId()) {
			if (checkBox3.isChecked()) {
				checkBox3.setChecked(true);
				currentValue = option3Value;
				e.putInt(getKey(), currentValue);
				checkBox3.setClickable(false);
				checkBox1.setClickable(true);
				checkBox2.setClickable(true);
				checkBox4.setClickable(true);
				checkBox1.setChecked(false);
				checkBox2.setChecked(false);
				checkBox4.setChecked(false);
			}
		}

		if (button.getId() == checkBox4.getId()) {
			if (checkBox4.isChecked()) {
				checkBox4.setChecked(true);
				currentValue = option4Value;
				e.putInt(getKey(), currentValue);
				checkBox4.setClickable(false);
				checkBox1.setClickable(true);
				checkBox2.setClickable(true);
				checkBox3.setClickable(true);
				checkBox1.setChecked(false);
				checkBox2.setChecked(false);
				checkBox3.setChecked(false);
			}
		}
		if (currentValue != 100) e.commit();
	}

	/* -------------------------------------------------------------------------------------------- */

	/**
	 * Liefert das Label der Darzustellenden Unit.
	 * 
	 * @param unit
	 *            Konstante der Einheit bzw. Option
	 * @return Label
	 */
	private String unitLabel(int unit) {
		// Maps an option int to a string resource; 1 to 21, 40 and 41 have cases, and any other
		// int yields the literal NA, which then appears as the box label.
		String label;
		switch (unit) {
		case 1:
			label = getContext().getString(StringIds.unit_Geschwindigkeit_Einheit_kmh);
			break;
		case 2:
			label = getContext().getString(StringIds.unit_Geschwindigkeit_Einheit_mph);
			break;
		case 3:
			label = getContext().getString(StringIds.unit_Glangs_Einheit_ms2);
			break;
		case 4:
			label = getContext().getString(StringIds.unit_Glangs_Einheit_g);
			break;
		case 5:
			label = getContext().getString(StringIds.unit_Leistung_Einheit_ps);
			break;
		case 6:
			label = getContext().getString(StringIds.unit_Leistung_Einheit_kw);
			break;
		case 7:
			label = getContext().getString(StringIds.unit_Leistung_Einheit_bhp);
			break;
		case 8:
			label = getContext().getString(StringIds.unit_Strecke_Einheit_m);
			break;
		case 9:
			label = getContext().getString(StringIds.unit_Strecke_Einheit_ft);
			break;
		case 10:
			label = getContext().getString(StringIds.unit_Drehmoment_Einheit_nm);
			break;
		case 11:
			label = getContext().getString(StringIds.unit_Drehmoment_Einheit_lbfft);
			break;
		case 12:
			label = getContext().getString(StringIds.unit_Verbrauch_lp100km);
			break;
		case 13:
			label = getContext().getString(StringIds.unit_Verbrauch_lph);
			break;
		case 14:
			label = getContext().getString(StringIds.unit_Verbrauch_mpg);
			break;
		case 15:
			label = getContext().getString(StringIds.unit_Verbrauch_kmpl);
			break;
		case 16:
			label = getContext().getString(StringIds.unit_CO2_gkm);
			break;
		case 17:
			label = getContext().getString(StringIds.unit_CO2_kgh);
			break;
		case 18:
			label = getContext().getString(StringIds.dauer_5s);
			break;
		case 19:
			label = getContext().getString(StringIds.dauer_10s);
			break;
		case 20:
			label = getContext().getString(StringIds.manuell);
			break;
		case 21:
			label = getContext().getString(StringIds.dauer_1s);
			break;
		case 40:
			label = getContext().getString(StringIds.unit_Verbrauch_Gallonen_us);
			break;
		case 41:
			label = getContext().getString(StringIds.unit_Verbrauch_Gallonen_uk);
			break;
		default:
			label = "NA";
		}
		return label;
	}

}
