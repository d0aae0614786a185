package com.valdatia.zeiger.coredrive;

import android.content.Context;

import app.car.BtPacket;
import obd.connection.ObdCallback;
import app.lifecycle.AppBase;
import com.valdatia.zeiger.coredrive.gauge.DialScale;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Controls the car data and handles dial changes
 */
public final class DataController implements ObdCallback {
	public static interface DisplayListener
	{
		public void onDisplayChanged(GaugeModel current);
	};
	
	/**
	 * The context is not kept. Only the registry is stored.
	 */
	DataTypeRegistry registry = null;
	DisplayListener displayListener;

	DialScale current = null;

	/**
	 * Creates a controller for the given data type registry
	 * @param activityContext the activity from which this was called
	 * @param registry the data type registry
	 */
	public DataController(Context activityContext, DataTypeRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Clears all pending data requests
	 */
	public void stop() {
		AppBase.getCallbacks().connectDevice();
	}

	/**
	 * @return the set of registered displays
	 */
	public ArrayList<DialScale> getDataList() {
		// Returns the registry's live list, not a copy.
		return registry.displayList;
	}

	@Override
	public void onUpdate(BtPacket obdInfo) {
		// Requires select() to have run first, since current starts null.
		// A missing reading (-1000) is skipped, as in MultiView, instead of pinning the dial to its minimum.
		float reading = current.readValue(obdInfo);
		if (reading != -1000) current.setValue(reading);
	}
	@Override
	public void onSnapshot(BtPacket obdInfo) {
	}

	public DialScale getCurrent() {
		return current;
	}

	/**
	 * Cycles among the allowed display data serieses
	 */
	public void selectNext() {
		// indexOf gives -1 when current is null or not listed, so cycling then starts at index 0.
		// An empty list makes get(0) throw.
		int nextIndex = registry.displayList.indexOf(current) + 1;
		if (nextIndex >= registry.displayList.size())
			nextIndex = 0;
		select(registry.displayList.get(nextIndex));
	}

	public void resetCurrent() {
		if (current != null) current.reset();
	}

	public void select(DialScale newData) {
		if (newData == null) return;
		// Choosing the same scale again skips the reset and new requests. The listener is still
		// notified.
		if (current != newData) {
			newData.resetSmoother();
			newData.setSmoothing(5);
			// Old requests are cleared first so only the new scale's PIDs are polled.
			AppBase.getCallbacks().connectDevice();
			current = newData;
			HashSet<Integer> flags = new HashSet<Integer>();
			Set<Integer> pids = new HashSet<Integer>();
			current.addFlags(flags, pids);
			// A scale without PIDs requests nothing.
			if (pids.size() > 0) {
				
				// Array order follows the HashSet's iteration order, not insertion order.
				int[] stupidarray = new int[pids.size()];
				int a = 0;
				Iterator<Integer> iter = pids.iterator();
				while (iter.hasNext())
					stupidarray[a++] = iter.next();
				AppBase.getCallbacks().onPermissionResultWithFlag(this, null, stupidarray, true);
			}
		}

		if (displayListener != null)
			displayListener.onDisplayChanged(current);
	}

	public void setDisplayListener(DisplayListener event)
	{
		this.displayListener = event;
	}
}
