/*
 * Tracks a gauge value, clamped to the subclass range, together with a held minimum and maximum
 * around getTarget(). When the value passes either extreme, scheduleStep moves that extreme
 * outward and posts a Handler message. After updateInterval milliseconds the message resets the
 * extreme to the current target and checks again. The interval comes from an integer preference
 * via updateDelayFor; a preference change reapplies it and resets both extremes.
 * getNormalizedValues reports min, target and max as 0..1 fractions for drawing.
 */
package com.valdatia.zeiger.zifferblatt;

import android.os.Handler;
import android.os.Message;

import app.prefs.PrefEntry;

public abstract class GaugeModel implements PrefEntry.PrefListener
{
	protected double value = 0;
	protected double minValue = 0, maxValue = 0;

	private final PrefEntry.IntPref referenze;
	/**
	 * Milliseconds an extreme is held; 0 posts no message, so extremes move back only through
	 * resetNow or reset.
	 */
	private int updateInterval = 1000;



	/** Returnt die Millisekunden, fuer die Min- und Max-Werte gehalten werden. */
	public static final int updateDelayFor(int p)
	{
		// Codes 21, 18 and 19 map to 1, 5 and 10 seconds; any other code gives 0.
		switch (p)
		{
			case 21: return 1000;
			case 18: return 5000;
			case 19: return 10000;
			default: return 0;
		}
	}



	public GaugeModel(PrefEntry.IntPref pref)
	{
		referenze = pref;
		pref.addListener(this);

		// The handler field initializer runs before this constructor body, so resetNow can already
		// use it here.
		applyUpdateRate(pref.getValue());
		reset();
	}



	public abstract double getTarget();



	/** Setzt den Wert, begrenzt auf getMin() .. getMax(). NaN wird ignoriert. */
	public final void setValue(double d)
	{
		if (!Double.isNaN(d))
		{
			value = d;
			if (d < getMin())
				value = getMin();
			if (value > getMax())
				value = getMax();
			scheduleStep();
		}
	}



	/** Meldet sich vom Pref-Listener ab. */
	public void stopListening()
	{
		referenze.removeListener(this);
	}



	public abstract String getTitle();



	public double normalize(double d)
	{
		// Maps the range linearly, then clamps: with min 0 and max 200, 50 gives 0.25 and 250
		// gives 1.
		double r = (d - getMin()) / (getMax() - getMin());
		return clamp(r);
	}



	public static final double clamp(double d)
	{
		d = Math.min(1, d);
		d = Math.max(0, d);
		return d;
	}



	@Override
	public void onChanged(PrefEntry pref)
	{
		applyUpdateRate(referenze.getValue());
	}



	private void applyUpdateRate(int updateRate)
	{
		updateInterval = updateDelayFor(updateRate);
		resetNow();
	}



	/** Returnt Min- oder Max-Wert, je nachdem welcher weiter vom Zielwert entfernt ist */
	protected final double nearestExtreme()
	{
		// On a tie, maxValue is returned.
		if (Math.abs(getTarget() - minValue) > Math.abs(getTarget() - maxValue))
			return minValue;
		return maxValue;
	}



	protected final double getValue()
	{
		return value;
	}



	/** Wert fuer die Beschriftung: der aktuelle Wert (getCaption); the MAX view shows getUnit, the nearest extreme */
	protected final double getLabelValue()
	{
		return getValue();
	}



	protected void scheduleStep()
	{
		// Example: target 50, min 50, value 40 makes min 40 and restarts message 0. After the
		// interval, advanceMin puts min back at the target and this check runs again.
		if (getValue() < getTarget() && getValue() < minValue)
		{
			minValue = getValue();
			handler.removeMessages(0);
			if (updateInterval > 0)
				handler.sendEmptyMessageDelayed(0, updateInterval);
		}
		else if (getValue() >= getTarget() && getValue() > maxValue)
		{
			maxValue = getValue();
			handler.removeMessages(1);
			if (updateInterval > 0)
				handler.sendEmptyMessageDelayed(1, updateInterval);
		}
	}



	public abstract String getUnit();

	/**
	 * One array is reused: each getNormalizedValues call overwrites the previous result, so
	 * callers that keep values must copy them.
	 */
	final double[] toReturn = new double[3];



	/** Returnt 3 werte im Bereich 0 .. 1 */
	public double[] getNormalizedValues()
	{
		toReturn[0] = normalize(minValue);
		toReturn[1] = normalize(getTarget());
		toReturn[2] = normalize(maxValue);
		return toReturn;
	}



	public double getNormalizedValue()
	{
		return normalize(getValue());
	}



	/** Beschriftungen der Skala, oder null */
	public abstract String[] getScaleLabels();



	public abstract Dial.ScaleType getScale();



	public abstract String getCaption();



	public abstract double getMin();



	public abstract double getMax();



	public boolean isInverted()
	{
		return false;
	}



	/** Setzt Min-, Max- und aktuellen Wert zurueck */
	public final void reset()
	{
		resetNow();
		syncValue();
	}

	/**
	 * Created without a Looper, so messages run on the thread that built the model; what 0
	 * releases the minimum, and any other value releases the maximum.
	 */
	private final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
				advanceMin();
			else
				advanceMax();
		}
	};



	final void advanceMin()
	{
		minValue = getTarget();
		handler.removeMessages(0);
		scheduleStep();
	}



	final void advanceMax()
	{
		maxValue = getTarget();
		handler.removeMessages(1);
		scheduleStep();
	}



	public final void resetNow()
	{
		minValue = maxValue = getTarget();
		handler.removeMessages(0);
		handler.removeMessages(1);
		scheduleStep();
	}



	public final void syncValue()
	{
		value = getTarget();
	}

}
