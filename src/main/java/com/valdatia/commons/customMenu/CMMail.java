package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.commons.MailUtil;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

/**Mail mit onClick==öffne Mailclient.*/
public class CMMail extends CMIcon{

	/**String der Emailadresse.*/
	String address;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMMail(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMMail(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		
		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// The address attribute is optional. A missing one reaches the mail helper as null.
		address = attr.getString(9);
		attr.recycle();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBindView(View view){
		super.onBindView(view);
		AppHelper.viewStyler.scaleText(view.findViewById(android.R.id.title), .05f);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onClick() {
		// A click always opens the mail client; nothing is persisted.
		MailUtil.openMailClient(getContext(), address);
	}
}
