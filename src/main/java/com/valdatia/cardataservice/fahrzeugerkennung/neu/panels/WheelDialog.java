/*
 * Runs five pickers on one shared WheelView in fixed order: DatabasePicker, ChoicePicker,
 * SubtypePicker, VehiclePicker, TypePicker. selected indexes the current picker; onSave stores its
 * choice and moves forward to the next picker whose hasData is true, and onBack moves backward the
 * same way. Moving past the last picker shows the activity's fourth panel; moving before the first
 * finishes the activity or shows the first panel, depending on the bmw preference.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.panels;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Ids;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Layouts;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;
import app.prefs.Prefs;
import app.ui2.ViewUtils;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.ChoicePicker;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.DatabasePicker;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.SubtypePicker;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.TypePicker;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.VehiclePicker;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers.WheelPicker;

public class WheelDialog extends BaseDialog {
	
	WheelView wheel;
	WheelPicker[] pickers;
	
	int selected = 0;
	
	public WheelDialog (Activity activity, Erkennung.VehicleRequest request, LinearLayout container)
	{
		super(activity, Layouts.wheelPanel, container);
		
		wheel = (WheelView) root.findViewById(Ids.wheel);

		TextView labelContainer = (TextView) root.findViewById(Ids.wheelLabel);
		ViewUtils.styleWhiteText(labelContainer, 0.05f, false);
		
		// Array order is the step order that onSave and onBack walk; every picker shares one
		// request and reads the values that earlier pickers wrote into it.
		pickers = new WheelPicker[5];
		pickers[0] = new DatabasePicker(activity, wheel, labelContainer, request);
		pickers[1] = new ChoicePicker(activity, wheel, labelContainer, request);
		pickers[2] = new SubtypePicker(activity, wheel, labelContainer, request);
		pickers[3] = new VehiclePicker(activity, wheel, labelContainer, request);
		pickers[4] = new TypePicker(activity, wheel, labelContainer, request);
		// Only the first picker is filled now; each later one is initialised when reached, once
		// the request holds the values it queries with.
		pickers[0].init();
	}
	
	@Override
	public void detach() {
		//nothing to be done here
	}
	
	@Override
	public void onShow() 
	{
		// At the last picker a return to this panel reloads it if it still has data and otherwise
		// steps back; at middle steps nothing is reapplied.
		if (selected == 0)
			pickers[0].init();
		else if (selected == pickers.length - 1)
		{
			if (pickers[selected].hasData())
				pickers[selected].reload();
			else
				onBack();
		}
	}
	
	@Override
	public String getTitle() 
	{ 
		return activity.getString(Strings.databaseTitle); 
	}
	
	@Override
	public void onSave()
	{
		// A disabled choice, such as a fuel with no engines, keeps the dialog on the current step.
		if (!pickers[selected].isEnabled())
			return;
		
		// Removes this picker's listener from the shared wheel before the next picker installs its
		// own.
		pickers[selected].attach();
		pickers[selected].select();
		
		// Skips pickers without data; for example, from ChoicePicker (1), if SubtypePicker (2) has
		// no data, selected moves on to 3 and VehiclePicker is initialised.
		do {
			selected++;
		} while (selected < pickers.length && !pickers[selected].hasData());
		// Running past the end leaves selected at the last index (4), so a later onShow reloads
		// TypePicker.
		if (selected >= pickers.length)
		{
			selected--;
			((Erkennung)activity).showFourthPanel();
		}
		else
			pickers[selected].init();
	}
	
	@Override
	public void onBack()
	{
		pickers[selected].attach();
		// Steps back to the nearest earlier picker with data and uses reload rather than init, so
		// its stored adapter and index reappear unchanged.
		do
		{
			selected--;
			if (selected >= 0)
			{
				if (pickers[selected].hasData())
				{
					pickers[selected].reload();
					return;
				}
			}
			else
			{
				// Reset to 0 so the next onShow reinitialises DatabasePicker.
				selected = 0;
				if (Prefs.GeneralPrefs.bmw.isEnabled())
					activity.finish();
				else
					((Erkennung)activity).showFirstPanel();
				return;
			}
		}
		while (true);
	}
		
	@Override
	public void onPause() {}
}
