/*
 * Manual vehicle entry panel: the constructor fills a name field, a displacement field and two
 * fuel checkboxes from a CarObject, and onSave validates them, writes them into the shared
 * Erkennung.VehicleRequest and asks the activity to submit and finish. Listeners keep the two
 * checkboxes in opposite states, so exactly one fuel is checked. onBack returns to the first panel
 * or finishes the activity, depending on the elm preference.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.panels;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Ids;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Layouts;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;
import app.car.model.CarObject;
import app.prefs.Prefs;
import app.ui2.DialogUtils;
import app.ui2.ViewUtils;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;

public class ManualInputDialog extends BaseDialog {
	
	Erkennung.VehicleRequest data;

	public ManualInputDialog(Activity a1, CarObject car, LinearLayout root, Erkennung.VehicleRequest data)
	{
		super(a1, Layouts.manualPanel, root);
		
		{
			View v = this.root.findViewById(Ids.nameLabel);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.nameInput);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.displacementLabel);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.displacementInput);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.petrolCheckBox);
			ViewUtils.styleRegularText(v, 0.05f);
			v = this.root.findViewById(Ids.dieselCheckBox);
			ViewUtils.styleRegularText(v, 0.05f);			
			v = this.root.findViewById(Ids.hintText);
			ViewUtils.styleRegularText(v, 0.04f);
		}

		EditText edit = (EditText) this.root.findViewById(Ids.nameInput);
		edit.setText(car.getDisplayName());
		
		edit = (EditText) this.root.findViewById(Ids.displacementInput);
		// Displacement is shown as a plain integer string so onSave can parse it back with
		// Integer.parseInt.
		edit.setText(Integer.toString(car.getDisplacement()));
		
		final CheckBox petrol = (CheckBox) this.root.findViewById(Ids.petrolCheckBox);
		final CheckBox diesel = (CheckBox) this.root.findViewById(Ids.dieselCheckBox);
		
		// The initial state is set before any listener is attached below, so these setChecked
		// calls cannot trigger the cross-toggle.
		petrol.setClickable(false);
		diesel.setClickable(false);
		// Any car that is not petrol starts with diesel checked, so exactly one box is checked
		// from the start.
		if (car.isPetrol())
		{
			petrol.setChecked(true);
			diesel.setChecked(false);
		}
		else
		{
			petrol.setChecked(false);
			diesel.setChecked(true);
		}		
		petrol.setClickable(true);
		diesel.setClickable(true);
		
		// Setting diesel here fires diesel's listener, which sets petrol to the value it already
		// has; CompoundButton only notifies on a real change, so the exchange stops there.
		// Example: unchecking petrol checks diesel, and diesel's listener then leaves petrol
		// unchecked.
		petrol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				diesel.setClickable(false);
				diesel.setChecked(!isChecked);
				diesel.setClickable(true);
			}
		});
		
		diesel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				petrol.setClickable(false);
				petrol.setChecked(!isChecked);
				petrol.setClickable(true);
			}
		});
		
		this.data = data;
	}
	
	@Override
	public void onShow() {}
	
	@Override
	public String getTitle() 
	{ 
		return activity.getString(Strings.vehicleTitle); 
	}
	
	@Override
	public void onSave()
	{
		EditText e = (EditText) root.findViewById(Ids.displacementInput);
		// -1 is never stored: every path that fails to parse returns before data is written.
		int displacement = -1;
		try
		{
			// Any parse failure, such as empty text, non-digits or a value beyond int range, shows
			// the invalid-displacement toast and leaves data untouched.
			displacement = Integer.parseInt(e.getText().toString());
		}
		catch (Exception ex)
		{
			DialogUtils.showShortToastRes(activity, Strings.invalidDisplacement);
			return;
		}
		// Values below 500, including 0 and negatives, are rejected the same way; for example 499
		// is refused and 500 is accepted.
		if (displacement < 500)
		{
			DialogUtils.showShortToastRes(activity, Strings.invalidDisplacement);
			return;
		}
		
		// Fields are written only after validation passes, so a rejected save leaves the request
		// as it was.
		data.displacement = displacement;
		
		e = (EditText) root.findViewById(Ids.nameInput);
		data.description = e.getText().toString();
		
		CheckBox checker = (CheckBox)root.findViewById(Ids.petrolCheckBox);
		// Fuel is encoded as 1 when the petrol box is checked and 2 otherwise, the same codes
		// ChoicePicker.select writes.
		data.fuelType = checker.isChecked() ? 1 : 2;
		
		((Erkennung)activity).submitAndFinish();
	}
	
	@Override
	public void onBack()
	{
		if (!Prefs.GeneralPrefs.elm.isEnabled())
			((Erkennung)activity).showFirstPanel();
		else
			activity.finish();
	}
		
	@Override
	public void onPause() {}
}
