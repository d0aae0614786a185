package com.valdatia.commons.customMenu;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

/**CustomMenu mit onClick==StartNeusActivity.*/
public class CMPfeil extends CMIcon{

	/**Resource für einbindung der Eigenschaften.*/
	private final int prefXmlRes;
	
	private final CustomMenuActivity activity;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMPfeil(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMPfeil(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,0);
		
		TypedArray attribut = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// Without the attribute the id is 0, and the opened screen receives 0 as prefXml.
		prefXmlRes = attribut.getResourceId(1, 0);
		attribut.recycle();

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
		// Opens another instance of the menu activity for the given preference XML, using request
		// code 3 like the click items' default.
		Intent intent = new Intent(activity,CustomMenuActivity.class);
		intent.putExtra("prefXml", prefXmlRes);
		activity.startActivityForResult(intent, 3);
	}
	
}
