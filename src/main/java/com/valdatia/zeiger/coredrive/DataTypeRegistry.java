/*
 * Creates a fixed set of dial scales for one car and sorts the enabled ones into two lists.
 * allList holds every enabled scale, and displayList holds only the ones that have scale labels.
 * Registration order sets the order of both lists, and DataController.selectNext cycles through
 * displayList in that order. Lookups by numeric type return the first match in registration order,
 * or null.
 */
package com.valdatia.zeiger.coredrive;

import android.content.Context;

import app.car.model.CarObject;
import com.valdatia.zeiger.coredrive.gauge.AbsolutePressureScale;
import com.valdatia.zeiger.coredrive.gauge.AngleGauge;
import com.valdatia.zeiger.coredrive.gauge.AuxScale;
import com.valdatia.zeiger.coredrive.gauge.CoolantTempScale;
import com.valdatia.zeiger.coredrive.gauge.CountScale;
import com.valdatia.zeiger.coredrive.gauge.DialScale;
import com.valdatia.zeiger.coredrive.gauge.FinePressureGauge;
import com.valdatia.zeiger.coredrive.gauge.FlowGauge;
import com.valdatia.zeiger.coredrive.gauge.FlowScale;
import com.valdatia.zeiger.coredrive.gauge.LambdaScale;
import com.valdatia.zeiger.coredrive.gauge.OilTempScale;
import com.valdatia.zeiger.coredrive.gauge.PercentScale;
import com.valdatia.zeiger.coredrive.gauge.PressureGauge;
import com.valdatia.zeiger.coredrive.gauge.PressureScale;
import com.valdatia.zeiger.coredrive.gauge.RangeGauge;
import com.valdatia.zeiger.coredrive.gauge.RpmScale;
import com.valdatia.zeiger.coredrive.gauge.SpeedScale;
import com.valdatia.zeiger.coredrive.gauge.VoltageGauge;

import java.util.ArrayList;

public class DataTypeRegistry {

	/**
	 * A subset of allList in the same relative order. The reference is final, but the contents can
	 * still change.
	 */
	public final ArrayList<DialScale> displayList = new ArrayList<DialScale>();
	public final ArrayList<DialScale> allList = new ArrayList<DialScale>();
	
	/**
	 * Every scale gets the same context and car. Scales that report themselves disabled are
	 * dropped in register.
	 */
	public DataTypeRegistry(Context activityContext, CarObject car)
    {
    	register(new CoolantTempScale(activityContext, car));
    	register(new RangeGauge(activityContext, car));
    	register(new OilTempScale(activityContext, car));
    	register(new FlowScale(activityContext, car));
    	register(new PressureGauge(activityContext, car));
    	register(new PressureScale(activityContext, car));
    	register(new FlowGauge(activityContext, car));
    	register(new PercentScale(activityContext, car));
    	register(new RpmScale(activityContext, car));
    	register(new SpeedScale(activityContext, car));
    	register(new LambdaScale(activityContext, car));
    	register(new AngleGauge(activityContext, car));
    	register(new VoltageGauge(activityContext, car));
    	register(new AbsolutePressureScale(activityContext, car));
    	register(new AuxScale(activityContext, car));
    	register(new CountScale(activityContext, car));
    	register(new FinePressureGauge(activityContext, car));
    }
	
	private void register(DialScale type)
	{
		// A disabled scale goes into neither list, so neither find method can return it.
		if (type.isEnabled())
		{
			if (type.getScaleLabels() != null)
				displayList.add(type);
			allList.add(type);
		}
	}
	
	/**
	 * Returns null when no enabled scale has this type.
	 */
	public DialScale findByType(int type)
	{
		for (DialScale ds : allList)
			if (ds.getType() == type)
				return ds;
		return null;
	}

	/**
	 * Returns null also for enabled types that have no scale labels.
	 */
	public DialScale findDisplayedByType(int type)
	{
		for (DialScale ds : displayList)
			if (ds.getType() == type)
				return ds;
		return null;
	}
}
