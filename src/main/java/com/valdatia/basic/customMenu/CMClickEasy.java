/*
 * Menu entry that launches, for a result, the activity named by the nextClass attribute from the
 * host CustomMenuActivity. The closeMenu attribute picks the request code, which decides whether
 * the menu closes after the activity returns. The intent is built once in the constructor;
 * setIntent only adds extras to it.
 */
package com.valdatia.basic.customMenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valdatia.basic.customMenu.AttrIds;
import app.ui2.ViewUtils;

/**
 * Menüpunkt, der die per Attribut als Klassenname angegebene Activity startet.
 */
public class CMClickEasy extends PrefBaseMenuItem {

	private final boolean useSubRequest;
	private final Intent intent;

	private final CustomMenuActivity activity;

	public CMClickEasy(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMClickEasy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);

		useSubRequest = a.getBoolean(AttrIds.closeMenu, false);
		String nextClassName = a.getString(AttrIds.nextClass);
		intent = new Intent();
		// Without a nextClass attribute the intent is left with no target class.
		if (nextClassName != null) {
			intent.setClassName(context, nextClassName);
		}

		a.recycle();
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
				if (useSubRequest == false) {
					activity.startActivityForResult(intent, 3);
				} else {
					activity.startActivityForResult(intent, 2);
				}
			} catch (ActivityNotFoundException e) {
				Log.e("test", "ClickMenu ", e);
			}
		}
	}

	/**
	 * Intent setzen: Extras übernehmen
	 */
	@Override
	public void setIntent(Intent i) {
		// Extras of the XML-declared intent are merged into the prebuilt one. Passing null to
		// super keeps Preference from starting that intent on its own.
		intent.putExtras(i);
		super.setIntent(null);
	}

}
