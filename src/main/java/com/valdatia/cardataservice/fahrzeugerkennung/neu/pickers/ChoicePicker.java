/*
 * Second wheel step: getAdapterItems queries engine counts for the request's oemId and sets one
 * label per fuel. isCurrent keeps the built list until request.oemId changes, and isEnabled
 * refuses a fuel whose count is zero.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.widget.TextView;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.commons.database.EngineDatabase;

/**
 * Fuel step: entry 0 is petrol, entry 1 is diesel. The label tells when a fuel has no engines for
 * the chosen OEM.
 */
public class ChoicePicker extends WheelPicker {
	
	String[] labels;
	/**
	 * counts[0] is used for petrol and counts[1] for diesel; it is only filled by getAdapterItems.
	 */
	int[] counts;
	int oemId;
	
	public ChoicePicker(Activity activity, WheelView w, TextView labelContainer,
			Erkennung.VehicleRequest r) {
		super(activity, w, labelContainer, r);
		labels = new String[2];
		oemId = 0;
	}

	@Override
	String[] getLabels() {
		return labels;
	}

	@Override
	String[] getAdapterItems() {
		oemId = request.oemId;
		counts = EngineDatabase.getOemCounts(oemId);		
		// A non-zero count gets an empty label, so label text appears only for a fuel with no
		// engines.
		if (counts[0] == 0)
			this.labels[0] = activity.getString(Strings.noPetrolEngines);
		else
			this.labels[0] = "";
		if (counts[1] == 0)
			this.labels[1] = activity.getString(Strings.noDieselEngines);
		else
			this.labels[1] = "";
		return new String[] {
				activity.getString(Strings.petrol),
				activity.getString(Strings.diesel)
		};
	}

	@Override
	boolean isCurrent() {
		return request.oemId == oemId;
	}

	@Override
	public boolean isEnabled() {
		return counts[selectedIndex] > 0;
	}

	@Override
	public void select() {
		// Maps wheel index 0 to fuel code 1 and index 1 to code 2, matching ManualInputDialog's
		// encoding.
		request.fuelType = selectedIndex == 0 ? 1 : 2;
	}

	@Override
	public boolean hasData() {
		return true;
	}

}
