/*
 * Option row for a single-choice string setting: several such rows share one preference key, and
 * each holds its own string from the stringValue attribute. Binding sizes the row relative to the
 * screen height. It also colours the title with the selected colour when the stored string equals
 * this row's value. Clicking stores this row's value and closes the host menu.
 */
package com.valdatia.basic.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdatia.basic.customMenu.AttrIds;
import com.valdatia.basic.customMenu.ColorIds;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

public class CMStringAuswahl extends Preference {

	final String value;

	private final CustomMenuActivity activity;

	public CMStringAuswahl(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		value = a.getString(AttrIds.stringValue);
		a.recycle();
		activity = (CustomMenuActivity) context;

	}

	public CMStringAuswahl(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		// Höhe setzen
		ViewGroup.LayoutParams p = view.getLayoutParams();
		// The row is 18% of the screen height; for example, 1920 px gives (int) 345.6 = 345 px.
		p.height = (int) (ScreenMetrics.getScreenHeight() * 0.18f);
		view.setLayoutParams(p);

		// Einstellen des Titels
		TextView tv = (TextView) view.findViewById(android.R.id.title);

		ViewUtils.scaleText(tv, 0.05f);

		// Wert aus den Preferences lesen
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		String gespeichertWert = prefs.getString(getKey(), "");

		// equals is called on the stored string, so a row whose stringValue attribute is missing
		// (null) never matches.
		if (gespeichertWert.equals(value)) {
			tv.setTextColor(getContext().getResources().getColor(ColorIds.selected));
		}
	}

	/**
	 * Aktiviere diesen Menüpunkt beim klicken
	 */
	@Override
	protected void onClick() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor edit = prefs.edit();

		// commit writes synchronously before finish closes the menu.
		edit.putString(getKey(), value).commit();

		activity.finish();
	}
}
