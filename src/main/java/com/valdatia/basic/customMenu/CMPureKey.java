/*
 * Menu entry that acts as a trigger: each click stores true under its preference key. If the
 * closeMenu attribute is set, the click also finishes the host CustomMenuActivity. Nothing here
 * ever writes false back to the key.
 */
package com.valdatia.basic.customMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.basic.customMenu.AttrIds;
import app.ui2.ViewUtils;

/**
 * Menüpunkt, der beim Klick seinen Schlüssel auf true setzt und optional das
 * Menü schließt.
 */
public class CMPureKey extends PrefBaseMenuItem {

	private final boolean finishAfter;

	private final CustomMenuActivity activity;

	public CMPureKey(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMPureKey(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		finishAfter = a.getBoolean(AttrIds.closeMenu, false);

		a.recycle();
		activity = (CustomMenuActivity) context;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		ViewUtils.scaleText(view.findViewById(android.R.id.title), 0.05f);
	}
	
	@Override
	protected void onClick() {
		super.onClick();
		// Runs after the default Preference click handling; the value is stored only when the
		// preference is persistent and has a key.
		persistBoolean(true);
		if (finishAfter) {
			activity.finish();
		}
	}
	
}
