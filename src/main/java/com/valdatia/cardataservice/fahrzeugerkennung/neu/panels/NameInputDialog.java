/*
 * Panel for editing only the vehicle description: onShow copies the description from the shared
 * request into the text field, onSave writes the edited text back and submits, and onBack returns
 * to the second panel.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.panels;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Ids;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Layouts;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;
import app.ui2.ViewUtils;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;

public class NameInputDialog extends BaseDialog {
	
	Erkennung.VehicleRequest data;
	
	public NameInputDialog (Activity activity, LinearLayout container, Erkennung.VehicleRequest data)
	{
		super(activity, Layouts.namePanel, container);
		
		// Stored before any hook runs, because onShow and onSave both read or write its
		// description.
		this.data = data;
		
		{
			View v = this.root.findViewById(Ids.descriptionLabel);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.descriptionInput);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.hintText);
			ViewUtils.styleRegularText(v, 0.04f);
		}
	}
	
	@Override
	public void onShow() 
	{
		// Refilled on every show, so any description set on the request since the last visit
		// replaces the field's text.
		EditText e = (EditText) root.findViewById(Ids.descriptionInput);
		e.setText(data.description);
	}
	
	@Override
	public String getTitle() 
	{ 
		return activity.getString(Strings.vehicleTitle); 
	}
	
	@Override
	public void onSave()
	{
		// There is no validation: an empty field is saved as an empty description.
		data.description = ((EditText) root.findViewById(Ids.descriptionInput)).getText().toString();
		((Erkennung)activity).submitAndFinish();
	}
	
	@Override
	public void onBack()
	{
		((Erkennung)activity).showSecondPanel();	
	}
		
	@Override
	public void onPause() {}
}
