/*
 * Shared logic for one step on a shared wheel: init rebuilds the adapter and labels only when
 * isCurrent says the cached data no longer fits the request, and applyToWheel installs the
 * adapter, this picker's listener and the saved index on the WheelView. The listener tracks
 * selectedIndex and shows the matching label. Several pickers take turns on one wheel by removing
 * their listener through attach before the next one applies itself.
 */
package com.valdatia.cardataservice.fahrzeugerkennung.neu.pickers;

import android.app.Activity;
import android.widget.TextView;

import app.ui2.Analytics;

import com.valdatia.basic.wheel.ArrayWheelAdapter;
import com.valdatia.basic.wheel.WheelChangedListener;
import com.valdatia.basic.wheel.WheelView;
import com.valdatia.cardataservice.fahrzeugerkennung.neu.Erkennung;

public abstract class WheelPicker {

	Activity activity;
	WheelView wheel;
	TextView label;
	Erkennung.VehicleRequest request;
	ArrayWheelAdapter adapter;
	String[] items;
	int selectedIndex = 0;
	/**
	 * Cleared while applyToWheel changes the wheel, so any change events those calls cause do not
	 * play the click sound.
	 */
	boolean listening = true;

	WheelChangedListener scrollListener = new WheelChangedListener()
	{
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (listening)
				Analytics.playClick();
			selectedIndex = newValue;
			// A null or too short label array shows an empty label instead of indexing out of
			// range.
			if (items != null && newValue < items.length)
				label.setText(items[newValue]);
			else
				label.setText("");
		}
	};
	
	public WheelPicker(Activity a,
			WheelView w, 
			TextView lTextView,
			Erkennung.VehicleRequest r)
	{
		activity = a;
		wheel = w;
		request = r;
		label = lTextView;
	}
	
	abstract String[] getAdapterItems();
	
	abstract String[] getLabels();
	
	abstract boolean isCurrent();
	
	public abstract boolean isEnabled();
	
	public abstract void select();
	
	public abstract boolean hasData();
	
	public final void attach()
	{
		wheel.removeChangingListener(scrollListener);
	}
	
	public final void reload() {
		applyToWheel();
	}
	
	public final void init()
	{
		boolean current = isCurrent();
		if (!current)
		{
			// A rebuilt list always starts at index 0; an unchanged one keeps the last selection.
			selectedIndex = 0;
			adapter = new ArrayWheelAdapter(activity, getAdapterItems());
			items = getLabels();
			if (items != null && selectedIndex < items.length)
				label.setText(items[selectedIndex]);
			else
				label.setText("");
		}
		applyToWheel();
	}
	
	void applyToWheel()
	{
		listening = false;
		// Removing before adding leaves exactly one registration of this listener, however often
		// the picker is applied.
		wheel.removeChangingListener(scrollListener);
		wheel.addChangingListener(scrollListener);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(selectedIndex);
		wheel.requestLayout();
		listening = true;
	}
}
