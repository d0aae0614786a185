/*
 * Fourth wheel step: loads engine rows for request.modelId, turns each into a VehicleModel and
 * folds similar ones into an earlier model through addVariantIfSimilar, so each wheel entry is one
 * group. Entries show describeDisplacement, the label shows describeMotor, and select stores the
 * chosen group as request.model before calling updateDescription.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.TextView;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.VehicleModel;
import com.valdatia.commons.database.EngineDatabase;

import java.util.ArrayList;

public class VehiclePicker extends WheelPicker {

	ArrayList<VehicleModel> vehicles;
	int modelId = -1;
	
	public VehiclePicker(Activity a,
			WheelView w, 
			TextView lTextView,
			Erkennung.VehicleRequest r)
	{
		super(a, w, lTextView, r);
	}
	
	@Override
	String[] getAdapterItems() {
		modelId = request.modelId;		
		ArrayList<ContentValues> engines = EngineDatabase.getEnginesForOem(modelId);
		// no row for this entry: no engines to offer
		if (engines == null)
			engines = new ArrayList<ContentValues>();
		vehicles = new ArrayList<VehicleModel>();
		for (ContentValues cv : engines) {
			VehicleModel m = new VehicleModel(cv);
			boolean unique = true;
			// Each new model is offered to the earlier groups in order; the first group that
			// accepts it keeps it as a variant, and otherwise it starts a new group.
			for (VehicleModel model : vehicles)
			{
				if (model.addVariantIfSimilar(m))
				{
					unique = false;
					break;
				}
			}
			if (unique)
				vehicles.add(m);
		}
		// Only the row list is cleared; vehicles keeps the built models for getLabels and select.
		engines.clear();
		String[] n = new String[vehicles.size()];
		for (int i = 0; i < n.length; i++)
			n[i] = vehicles.get(i).describeDisplacement();
		return n;
	}

	@Override
	String[] getLabels() {
		// Reads the vehicles list built by getAdapterItems, so it must run after that method;
		// WheelPicker.init calls them in that order.
		String[] n = new String[vehicles.size()];
		for (int i = 0; i < n.length; i++)
			n[i] = vehicles.get(i).describeMotor();
		return n;
	}

	@Override
	boolean isCurrent() {
		return request.modelId == modelId;
	}

	@Override
	public void select() {
		request.model = vehicles.get(selectedIndex);
		request.updateDescription();
	}

	@Override
	public boolean isEnabled() {
		// an empty list has nothing to confirm
		return !vehicles.isEmpty();
	}

	@Override
	public boolean hasData() {
		return request.modelId >= 0;
	}
}
