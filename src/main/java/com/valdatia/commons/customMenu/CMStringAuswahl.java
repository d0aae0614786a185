/*
 * A menu entry that stands for one fixed string value. When bound, it colours its title as
 * selected if the default shared preferences hold that value under its key. When clicked, it
 * stores the value there and closes the hosting CustomMenuActivity.
 */
package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdatia.commons.ColorIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

public class CMStringAuswahl extends Preference
{
	final String preferenceValue;
	private final CustomMenuActivity menuActivity;

	public CMStringAuswahl(Context context, AttributeSet attrs, int defStyle)
	{
		// defStyle is dropped, so every path ends in the two-argument constructor.
		this(context, attrs);
	}

	public CMStringAuswahl(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		preferenceValue = a.getString(9);
		a.recycle();

		// The entry must be inflated inside a CustomMenuActivity, otherwise this cast throws
		// ClassCastException.
		menuActivity = (CustomMenuActivity) context;

	}

	@Override
	public void onBindView(View view)
	{
		super.onBindView(view);

		TextView titelText = (TextView) view.findViewById(android.R.id.title);
		AppHelper.scaler.scaleText((View) titelText, 0.05f);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String ss1 = prefs.getString(getKey(), "");

		// An unset key reads as "", so the title is highlighted only on a real match; if the
		// attribute is missing, preferenceValue is null and equals returns false.
		if(ss1.equals(preferenceValue))
			titelText.setTextColor(getContext().getResources().getColor(ColorIds.color_selected));

	}

	@Override
	protected void onClick()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		Editor edit = prefs.edit();
		edit.putString(getKey(), preferenceValue);
		// commit() writes synchronously, so the value is stored before the menu closes.
		edit.commit();
		menuActivity.finish();
	}

}
