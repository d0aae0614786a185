/*
 * Menu entry whose click either launches an activity for a result from the host
 * CustomMenuActivity, or creates a class named in the layout attributes and runs it on the UI
 * thread. An intent supplied through setIntent takes priority. Without one the class name is used,
 * and with neither the click falls back to the default Preference behaviour. The request code
 * chosen here decides, in CustomMenuActivity.onActivityResult, whether the menu closes after the
 * launched activity returns.
 */
package com.valdatia.basic.customMenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valdatia.basic.customMenu.AttrIds;
import app.ui2.ViewUtils;

/**
 * Dieser Menü Punkt startet eine Activity oder führt eine per Klassenname
 * angegebene Aktion aus.
 */
public class CMClick extends PrefBaseMenuItem {

	private final boolean useSubRequest;
	private final String className;

	private final CustomMenuActivity activity;

	Intent intent = null;

	public CMClick(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMClick(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		className = a.getString(AttrIds.runnableClass);
		// The closeMenu attribute selects request code 2 instead of 3 in onClick; it defaults to
		// false.
		useSubRequest = a.getBoolean(AttrIds.closeMenu, false);
		a.recycle();

		// The cast requires the item to be inflated inside a CustomMenuActivity; any other context
		// throws ClassCastException during construction.
		activity = (CustomMenuActivity) context;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// Schriftart von Titel
		ViewUtils.scaleText(view.findViewById(android.R.id.title), 0.05f);
	}

	@Override
	protected void onClick() {
		if (intent != null) {
			try {
				// Request-Code 3 lässt das Menü offen, 2 schließt es nach Rückkehr
				if (!useSubRequest) {
					activity.startActivityForResult(intent, 3);
				} else {
					activity.startActivityForResult(intent, 2);
				}
			} catch (ActivityNotFoundException e) {
				Log.e("test", "ClickMenu ", e);
			}
			return;
		}
		if (className != null) {
			Class<?> c;
			try {
				c = Class.forName(className);
				Object erzeugeObj;
				try {
					// Needs a public no-argument constructor. Objects that are not a
					// MenuItemAction are created and then dropped without any log.
					erzeugeObj = c.newInstance();
					if (erzeugeObj instanceof MenuItemAction) {
						MenuItemAction niObj = (MenuItemAction) erzeugeObj;
						niObj.setActivity((PreferenceActivity) getContext());
						activity.runOnUiThread(niObj);
					}
				} catch (InstantiationException | IllegalAccessException
						| ClassCastException e) {
					Log.e("test", "ClickMenu ", e);
				}
			} catch (ClassNotFoundException e1) {
				Log.e("test", "ClickMenu ", e1);
			}
		} else {
			Log.e("test", "runnable String wäre null, breche ab");
			super.onClick();
		}
	}

	/**
	 * Intent setzen: Zielklasse und Extras übernehmen
	 */
	@Override
	public void setIntent(Intent i) {
		// Only the target class name and the extras are copied into a fresh intent bound to this
		// context. The given intent must name a component, or getComponent() returns null here.
		// Clearing the base intent stops Preference from launching it itself.
		intent = new Intent();
		intent.setClassName(getContext(), i.getComponent().getClassName());
		intent.putExtras(i);
		super.setIntent(null);
	}

}
