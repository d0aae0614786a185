/*
 * Third wheel step: queries model names for the request's oemId and fuelType, keeps parallel name
 * and id arrays, and on select writes modelId and modelName into the request, where VehiclePicker
 * reads modelId.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.widget.TextView;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.commons.database.EngineDatabase;

import java.util.LinkedHashMap;

/**
 * Model names for the chosen OEM and fuel. The cache key is the pair stored in savedOemId
 * and savedFuelType.
 */
public class SubtypePicker extends WheelPicker {

	Integer[] values;
	String[] keys;
	int savedOemId;
	int savedFuelType;
	
	public SubtypePicker(Activity activity, WheelView w, TextView lab,
			Erkennung.VehicleRequest r) {
		super(activity, w, lab, r);
		
		// This step is only reached when request.oemId is at least 0 (hasData), so -1 never
		// matches and the first init always queries.
		savedOemId = -1;
		savedFuelType = -1;
	}

	@Override
	String[] getLabels() {
		return null;
	}

	@Override
	String[] getAdapterItems() {
		savedOemId = request.oemId;
		savedFuelType = request.fuelType;
		// Both keys are saved before the query so that isCurrent compares them with the request on
		// the next init.
		LinkedHashMap<String, Integer> values = EngineDatabase.getModelNames(savedOemId, savedFuelType);
		this.keys = values.keySet().toArray(new String[0]);
		this.values = values.values().toArray(new Integer[0]);
		return this.keys;
	}

	@Override
	boolean isCurrent() {
		return request.oemId == savedOemId && savedFuelType == request.fuelType;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void select() {
		request.modelId = values[selectedIndex];
		request.modelName = keys[selectedIndex];
	}

	@Override
	public boolean hasData() {
		return request.oemId >= 0;
	} 
}
