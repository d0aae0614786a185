/*
 * A preference that only sets the selector layout and binds it through the base class, adding no
 * views or listeners of its own.
 */
package com.valdatia.commons.customMenu;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.commons.LayoutIds;

/*Daten-Auswahl.*/
public class CMSelector extends Preference{

	/**Konfiguriert das Layout.*/
	public CMSelector(Context context, AttributeSet attrs, int defStyle) {
		// The defStyle argument is ignored; both constructors end up in the two-argument form.
		this(context, attrs);
	}

	/**Konfiguriert das Layout.*/
	public CMSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(LayoutIds.custom_menu_selector);
	}

	/** {@inheritDoc} */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);


	}
}
