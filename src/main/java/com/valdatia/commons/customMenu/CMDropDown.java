package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

/**Dropdown mit Wählbaren eingaben.*/
public class CMDropDown extends Preference{

	/**String Array für Auswahl.*/
	String[] items;
	
	/**Index des gewählten Items.*/
	int selected;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMDropDown(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);

		setLayoutResource(LayoutIds.custom_menu_dropdown);

		// dem attrs holen, das muss glaub ich von hand gemacht werden. ka warum
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);

		// The string array resource is required. A missing one fails at inflation with
		// IllegalArgumentException.
		int arrayres = a.getResourceId(16, 0);
		if (arrayres == 0) throw new IllegalArgumentException("keine string array id");
		items = context.getResources().getStringArray(arrayres);
		
		// Index 0 is the default when none is configured.
		int defaultselect = a.getInt(17, 0);

		a.recycle();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored index takes precedence over the configured default and must lie within items.
		selected = prefs.getInt(getKey(), defaultselect);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView title = (TextView)view.findViewById(android.R.id.title);
		AppHelper.viewStyler.scaleText((View) title, .05f);

		Spinner spinner = (Spinner)view.findViewById(ViewIds.spinner);
		// hintergrundfarbe ändern
		ColorMatrixColorFilter matrixFilter = new ColorMatrixColorFilter(new float[] {
			-1, 0, 0, 0, 255,    //R
			0, -1, 0, 0, 255,    //G
			0, 0, -1, 0, 255,    //B
			0, 0, 0, 1, 0        //A
		});

		// The matrix maps each colour channel c to 255 - c and keeps alpha, inverting the
		// background. For example, white becomes black.
		spinner.getBackground().setColorFilter(matrixFilter);
		spinner.setAdapter(new DropDownAdapter(this));
		// The stored index is restored before the selection listener is attached.
		spinner.setSelection(selected);
		spinner.setOnItemSelectedListener(new DropDownSelectionListener(this));
	}
	
}
