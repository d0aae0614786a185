/*
 * Menu entry that opens a submenu: a click starts another CustomMenuActivity with the preference
 * XML resource read from the prefXml attribute. It uses request code 3, so the parent menu stays
 * open when the submenu returns.
 */
package com.valdatia.basic.customMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.basic.customMenu.AttrIds;
import app.ui2.ViewUtils;

/**
 * Menüpunkt, der ein Untermenü aus der angegebenen XML-Ressource öffnet.
 */
public class CMPfeil extends PrefBaseMenuItem {

	private final int prefXmlId;

	private final CustomMenuActivity context;
	
	public CMPfeil(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CMPfeil(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, 0);

		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.menuItem);
		// Defaults to 0 when the prefXml attribute is missing.
		prefXmlId = a.getResourceId(AttrIds.prefXml, 0);
		a.recycle();
		this.context = (CustomMenuActivity) context;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// Schriftart von Titel
		ViewUtils.scaleText(view.findViewById(android.R.id.title), 0.05f);

	}

	@Override
	protected void onClick() {
		Intent in = new Intent(context, CustomMenuActivity.class);
		// The extra key must match the one CustomMenuActivity.onCreate checks, or the child
		// activity finishes at once.
		in.putExtra("prefXml", prefXmlId);
		context.startActivityForResult(in, 3);
	}

}
