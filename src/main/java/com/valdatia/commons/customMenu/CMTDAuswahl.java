/*
 * Integer counterpart of CMStringAuswahl: a menu entry for one int value. It highlights its title
 * when the stored int under its key matches, and on click it stores that value and finishes the
 * CustomMenuActivity.
 */
package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdatia.commons.ColorIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

public class CMTDAuswahl extends Preference
{
	final int selectedValue;
	private final CustomMenuActivity menuActivity;

	public CMTDAuswahl(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs);
	}

	public CMTDAuswahl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// Without the attribute the value is -1, which no stored default matches.
		selectedValue = a.getInteger(8, -1);
		a.recycle();

		menuActivity = (CustomMenuActivity) context;

	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);

		TextView titelText = (TextView) view.findViewById(android.R.id.title);
		AppHelper.scaler.scaleText((View) titelText, 0.05f);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

		// An unset key counts as 1, so before any click the entry whose value is 1 already shows
		// as selected.
		int tdSystem = prefs.getInt(getKey(), 1);
		if(tdSystem == selectedValue)
			titelText.setTextColor(getContext().getResources().getColor(ColorIds.color_selected));

	}

	@Override
	protected void onClick()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		prefs.edit().putInt(getKey(), selectedValue).commit();
		// finish() follows the synchronous commit, so anything reading the key after the menu
		// closes sees the new value.
		menuActivity.finish();
	}

}
