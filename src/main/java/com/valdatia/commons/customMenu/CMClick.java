/*
 * A menu entry that, when clicked, either starts an activity for a result or runs a
 * PreferenceRunnable created from a class name given in the XML attributes. An intent set through
 * setIntent takes priority. The class name is used only when there is no such intent, and without
 * a class name the default Preference click runs.
 */
package com.valdatia.commons.customMenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.main.AppHelper;

/**CustomMenuActivity, die durch einen click auf klickbaren Menuepunkt gestarted werden kann.*/
public class CMClick extends CMIcon{

	/**Welchen RequestCode für das StartActivityForResult nehmen.*/
	private final boolean altRequestCode;

	/**
	 * The context is cast here, so this entry can only be inflated inside a CustomMenuActivity;
	 * any other context throws ClassCastException during construction.
	 */
	private final CustomMenuActivity activity;

	/**Intent für Start von Activity.*/
	Intent intent=null;

	/**Name von der Class, die ausgeführt werden soll.*/
	private final String className;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMClick(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		
		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		className = attr.getString(7);
		// When true, clicks use request code 2 instead of 3.
		altRequestCode = attr.getBoolean(2, false);
		attr.recycle();

		activity=(CustomMenuActivity)context;
	}

	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMClick(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setIntent(Intent i){
		// neuen Intent mit explizitem Klassennamen erzeugen
		intent = new Intent();   
		// The incoming intent must name a component, otherwise getComponent returns null here; its
		// extras are copied into the new explicit intent.
		intent.setClassName(getContext(), i.getComponent().getClassName());  
		intent.putExtras(i); 
		// Clearing the base intent keeps the default Preference click from also starting the
		// activity with a plain startActivity.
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
		try {
			if(intent!=null){
				try{
					if(!altRequestCode) activity.startActivityForResult(intent, 3);
					else activity.startActivityForResult(intent, 2);
				}
				catch(ActivityNotFoundException anfe){
					Log.e("test", "ClickMenu ",anfe);
				}
			}
			else{
				if(className==null){
					Log.e("test", "runnable String wäre null, breche ab");
					super.onClick();
				}else{
					// An unknown name throws ClassNotFoundException, which the outer try catches
					// and logs.
					Class<?> klasse = Class.forName(className);
					try {
						// The class needs an accessible no-argument constructor; an object that is
						// not a PreferenceRunnable is created and then dropped without any
						// message.
						Object object = klasse.newInstance();
						if(object instanceof PreferenceRunnable){
							PreferenceRunnable p = (PreferenceRunnable) object;
							// The runnable receives the hosting activity before it is run on the
							// UI thread.
							p.attach((PreferenceActivity)getContext());
							activity.runOnUiThread(p);
						}
					}catch (InstantiationException ie) {
						Log.e("test", "ClickMenu ",ie);
					}catch (IllegalAccessException iae) {
						Log.e("test", "ClickMenu ",iae);
					}catch (ClassCastException cce) {
						Log.e("test", "ClickMenu ",cce);
					}
				}
			}
		}catch(ClassNotFoundException cnfe){
			Log.e("test", "ClickMenu ",cnfe);
		}
	}

}
