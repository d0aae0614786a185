/*
 * A menu entry whose click starts one activity for a result, using request code 3, or 2 when the
 * flag attribute is set. The target activity is named by a class attribute in the XML. Extras
 * passed through setIntent are merged into this fixed intent.
 */
package com.valdatia.commons.customMenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

/**Pfeil mit onclick für Subactivity mit Rückmeldung.*/
public class CMClickEasy extends CMIcon{

	/**Welchen RequestCode für das StartActivityForResult nehmen.*/
	private final boolean altRequestCode;

	private final CustomMenuActivity activity;
	
	/**Intent für Start von Activity.*/
	private final Intent intent;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMClickEasy(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMClickEasy(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);

		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		altRequestCode = attr.getBoolean(2, false);
		String intentString = attr.getString(10);
	
		intent = new Intent();
		// Without the attribute the intent names no component.
		if(intentString!=null) intent.setClassName(context, intentString);

		attr.recycle();

		activity=(CustomMenuActivity)context;
	}

	/** {@inheritDoc} */
	@Override
	public void setIntent(Intent i){
		// Only the extras are taken over, so the target class stays the one from the XML. The base
		// intent is cleared so the default click does not start a second activity.
		intent.putExtras(i); 
		super.setIntent(null);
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
	  if (intent != null) {
  		try {
  			if(!altRequestCode) activity.startActivityForResult(intent, 3);
  			else activity.startActivityForResult(intent, 2);
  		}
  		catch (ActivityNotFoundException anfe) {
  			Log.e("test", "ClickMenu ",anfe);
  		}
	  }
	}

}
