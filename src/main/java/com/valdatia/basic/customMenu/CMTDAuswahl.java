/*
 * Option row for a single-choice integer setting: rows that share one preference key each hold
 * their own number from the intValue attribute, default -1. Binding sizes the row to 18% of the
 * screen height and highlights the title when the stored int equals this row's number. Clicking
 * stores that number and closes the host menu.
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

public class CMTDAuswahl extends Preference {

	final int value;

	private final CustomMenuActivity activity;
	
	public CMTDAuswahl(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		value = a.getInteger(AttrIds.intValue, -1);
		a.recycle();
		activity = (CustomMenuActivity) context;

	}

	public CMTDAuswahl(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		// Höhe setzen
		ViewGroup.LayoutParams p = view.getLayoutParams();
		p.height = (int) (ScreenMetrics.getScreenHeight() * 0.18f);
		view.setLayoutParams(p);

		// Einstellen des Titels
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		ViewUtils.scaleText(tv, 0.05f);

		// Wert aus den Preferences lesen
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// With nothing stored, the default 1 is compared, so the row whose intValue is 1 appears
		// selected on first use.
		int gespeichertWert = prefs.getInt(getKey(), 1);

		if (gespeichertWert == value) {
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

		// Commits synchronously before finish, so the chosen number is written when the menu
		// closes.
		edit.putInt(getKey(), value).commit();

		activity.finish();
	}
}
