/*
 * Last wheel step: offers the gear ratio sets of the chosen VehicleModel and its variants, manual
 * sets before automatic ones, with duplicates removed. Each wheel entry shows the number of ratios
 * and the gear kind, and select stores the matching ListItem as request.engineInfo. hasData skips
 * the step when the chosen model itself has neither manual nor automatic ratios.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.widget.TextView;

import com.valdatia.cardataservice.fahrzeugerkennung.neu.Strings;

import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.VehicleModel;

import java.util.ArrayList;
import java.util.Arrays;

public class TypePicker extends WheelPicker {
	
	/**
	 * The model the list was built for; isCurrent compares by reference, so any other VehicleModel
	 * object causes a rebuild.
	 */
	VehicleModel sel;

	public TypePicker (Activity activity, 
			WheelView w, 
			TextView labelContainer,
			Erkennung.VehicleRequest r) 
	{
		super(activity, w, labelContainer, r);
	}
	
	@Override
	String[] getLabels() {
		return null;
	}
	
	ArrayList<ListItem> alis;
	
	@Override
	String[] getAdapterItems() {
		sel = request.model;
		if (alis == null)
			alis = new ArrayList<ListItem>();
		else
			alis.clear();
		// Separate lists keep all manual entries ahead of all automatic ones, whatever order the
		// variants come in.
		ArrayList<ListItem> man = new ArrayList<ListItem>();
		ArrayList<ListItem> aut = new ArrayList<ListItem>();
		
		// The chosen model's own sets go in first, so a variant whose ratios equal them is dropped
		// and the entry keeps the chosen model's id.
		if (request.model.getManualGearRatios() != null)
			man.add(new ListItem(false, request.model.getManualGearRatios(), request.model.id));
		if (request.model.getAutomaticGearRatios() != null)
			aut.add(new ListItem(true, request.model.getAutomaticGearRatios(), request.model.id));
		
		if (request.model.getVariants() != null) 
		{
			for (VehicleModel model : request.model.getVariants())
			{
				// Linear scan for an equal set of the same kind; for example, two variants both
				// with manual ratios {3.5, 2.1, 1.4} yield one entry, carrying the id of the first
				// one seen.
				if (model.getManualGearRatios() != null)
				{
					ListItem n = new ListItem(false, model.getManualGearRatios(), model.id);
					boolean contained = false;
					for (ListItem c : man)
					{
						if (c.matches(n))
						{
							contained = true;
							break;
						}
					}
					if (!contained)
						man.add(n);					
				}
				if (model.getAutomaticGearRatios() != null)
				{
					ListItem n = new ListItem(true, model.getAutomaticGearRatios(), model.id);
					boolean contained = false;
					for (ListItem c : aut)
					{
						if (c.matches(n))
						{
							contained = true;
							break;
						}
					}
					if (!contained)
						aut.add(n);
				}				
			}
		}
		
		for (ListItem i : man)
			alis.add(i);
		for (ListItem i : aut)
			alis.add(i);
		
		String[] entries = new String[alis.size()];
		for (int i = 0; i < alis.size(); i++)
		{
			ListItem l = alis.get(i);
			// The text is the ratio count plus the kind; for example, a 6-element manual array
			// shows as "6 " followed by the manual-gears string.
			entries[i] = l.values.length + " "
					+ (l.automatic ? activity.getString(Strings.automaticGears) : activity.getString(Strings.manualGears));
		}
		
		return entries;
	}

	@Override
	boolean isCurrent() {
		return sel == request.model;
	}

	@Override
	public void select() {
		request.engineInfo = alis.get(selectedIndex);
	}

	@Override
	public boolean hasData() {
		return request.model.getManualGearRatios() != null
				|| request.model.getAutomaticGearRatios() != null;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	public class ListItem {
		public final boolean automatic;
		public final float[] values;
		public final int motorId;
		public ListItem (boolean automatic, float[] values, int motorId) {
			this.automatic = automatic;
			this.values = values;
			this.motorId = motorId;
		}
		
		/**
		 * Items match when they are the same kind and their ratio arrays are equal element by
		 * element; motorId is ignored, so the first item kept decides the id.
		 */
		public boolean matches (ListItem item)
		{
			if (item.automatic != automatic) return false;
			return Arrays.equals(item.values, values);
		}
	}
}
