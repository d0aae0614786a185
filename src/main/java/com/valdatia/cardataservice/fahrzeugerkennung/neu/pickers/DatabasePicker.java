/*
 * First wheel step: lists the names from EngineDatabase.getOemNames in the map's iteration order
 * and keeps a parallel id array, so select can write both the id and the name into the request.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.widget.TextView;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.commons.database.EngineDatabase;

import java.util.LinkedHashMap;

public class DatabasePicker extends WheelPicker {

	Integer[] values;
	String[] keys;
	
	public DatabasePicker(Activity activity, WheelView w,
			TextView labelContainer, Erkennung.VehicleRequest r) {
		super(activity, w, labelContainer, r);
	}

	@Override
	String[] getLabels() {
		return null;
	}

	@Override
	String[] getAdapterItems() {
		// Sets the flag that isCurrent checks, so while pending stays true, later init calls reuse
		// this adapter instead of querying again.
		request.pending = true;
		LinkedHashMap<String, Integer> values = EngineDatabase.getOemNames();
		this.keys = values.keySet().toArray(new String[0]);
		// keys and values come from the same LinkedHashMap, so index i of each array belongs to
		// the same entry.
		this.values = values.values().toArray(new Integer[0]);
		return this.keys;
	}

	@Override
	boolean isCurrent() {
		return request.pending;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void select() {
		request.oemId = values[selectedIndex];
		request.brand = keys[selectedIndex];
	}

	@Override
	public boolean hasData() {
		return true;
	}
}
