package com.valdatia.commons.customMenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StringIds;
import com.valdatia.commons.StyleRes;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;
import com.valdatia.commons.main.AppHelper;

/**Zeigt eine Checkbox.*/
@SuppressLint("NewApi")
public class CMCheckbox extends Preference implements CompoundButton.OnCheckedChangeListener{

	/**Textview mit Status Ein oder Aus.*/
	private TextView einAus;
	
	/**Wurde die View geladen?*/
	boolean viewLoaded=false;
	
	/**String, wird als Dialog angezeigt wenn Checkbox gesetzt wird.*/
	String dialogMessage;
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle Style
	 */
	public CMCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(LayoutIds.custom_menu_checkbox);
		
		TypedArray attr = context.obtainStyledAttributes(attrs, StyleableIds.customMenu);
		// The dialog text is optional. Without it, checking the box only updates the status text.
		dialogMessage = attr.getString(15);
		attr.recycle();
	}
	
	/**Konstruktor.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public CMCheckbox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onBindView(View view) {
		viewLoaded=false;
		einAus = (TextView) view.findViewById(ViewIds.einAus);
		AppHelper.viewStyler.scaleText((View) einAus, .05f);
		updateStatus(getPersistedBoolean(false));

		CheckBox box = (CheckBox) view.findViewById(ViewIds.checkbox_single);
		box.setOnCheckedChangeListener(this);
		// setChecked fires onCheckedChanged only when the state actually changes, which persists
		// the value again and updates the text.
		box.setChecked(getPersistedBoolean(false));
			
		AppHelper.viewStyler.scaleText(view.findViewById(android.R.id.title), .05f);

		// Set after setChecked so that restoring the stored state on any bind never opens
		// the dialog.
		viewLoaded=true;
		super.onBindView(view);
	}

	/** {@inheritDoc} */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Persist first so the stored value matches the box before any dialog opens.
		persistBoolean(isChecked);
		updateStatus(isChecked);
	}
	
  /**Checkbox wird gesetzt.
   * Status setzen und Dialog anzeigen
   * @param checked new state of the checkbox
   */
	private void updateStatus(boolean checked) {
		if (checked) {
			einAus.setText(StringIds.ein);
			
			// The dialog appears only after the view has been bound once, and only when a message
			// is configured.
			if(viewLoaded){
				if(dialogMessage!=null){
					AlertDialog.Builder d;
					// The themed builder constructor exists from API 13. Older devices get the
					// default dialog theme.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
						d = new AlertDialog.Builder(getContext(), StyleRes.Dialog);
					}
					else{
						d = new AlertDialog.Builder(getContext());
					}
				    d.setTitle(StringIds.tx_hinweis);
				    d.setMessage(dialogMessage);
				    d.setPositiveButton(StringIds.ok, new DialogOkListener(this));
				    
				    AlertDialog alert = d.create();
				    alert.show();
				}
			}
		}
		else {
			einAus.setText(StringIds.aus);
		}
	}

}
