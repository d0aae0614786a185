package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

/**Menuepunkt, der beim Klick true speichert.*/
public class CMPureKey extends CMIcon{

	/**Gleich nach klick beenden?.*/
	private final boolean finishOnClick;
	
	private final CustomMenuActivity activity;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMPureKey(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMPureKey(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		
		
		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// Here attribute index 2 controls finishing the activity, not a request code.
		finishOnClick = attr.getBoolean(2, false);
		attr.recycle();

		activity=(CustomMenuActivity)context;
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
		// The base click runs first, then true is stored on every click. This item never writes
		// false.
		super.onClick();
		persistBoolean(true);
		if(finishOnClick) activity.finish();
	}


}
