package com.valdatia.zeiger.gdrive;

import android.os.Handler;
import android.os.Message;

import app.prefs.PrefEntry;

import com.valdatia.zeiger.zifferblatt.GaugeModel;

/**
 * Base for acceleration gauges that pop up the peak of each excursion beyond a symmetric
 * threshold.
 */
public abstract class AbstractAccelGauge extends GaugeModel {

	double minThreshold = 0, maxThreshold = 0;
	boolean minActive = false, maxActive = false;
	double minPeak = 0, maxPeak = 0;

	final PrefEntry.IntPref sensorSource;

	/**
	 * Create a gauge for acceleration that reports peak values beyond a threshold.
	 *
	 * @param anzeigedauer  Preference passed on to the base gauge.
	 * @param sensorSource1 Preference holding the threshold for peak values.
	 */
	public AbstractAccelGauge(PrefEntry.IntPref anzeigedauer, PrefEntry.IntPref sensorSource1) {
		super(anzeigedauer);
		sensorSource = sensorSource1;
		sensorSource.addListener(this);

		int threshold = sensorSource.getValue();
		// The threshold is symmetric; a preference value of 5 gives -5 and 5.
		setThresholds(-threshold, threshold);
	}

	@Override
	public void stopListening() {
		super.stopListening();
		sensorSource.removeListener(this);
	}

	public abstract void showPeak(double peak);

	public void setThresholds(double min, double max) {
		minThreshold = min;
		maxThreshold = max;
	}

	@Override
	public void onChanged(PrefEntry pref) {
		super.onChanged(pref);

		int threshold = sensorSource.getValue();
		setThresholds(-threshold, threshold);
	}

	/**
	 * Message 0 shows the negative peak and message 1 the positive peak. Each peak is reset to 0
	 * after showing, so the next excursion starts fresh.
	 */
	private final Handler peakHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showPeak(minPeak);
				minPeak = 0;
			} else {
				showPeak(maxPeak);
				maxPeak = 0;
			}
		}
	};

	@Override
	protected void scheduleStep() {
		super.scheduleStep();

		// May run before the handler is initialized.
		if (peakHandler == null) return;

		double oldP = value;
		double newP = getTarget();
		double newR = value;

		// Track peaks beyond the thresholds and show them 200 ms after they end.
		if (oldP < newP) {
			if (newR <= minThreshold) {
				if (newR < minPeak) {
					minPeak = newR;
					minActive = true;
					// A new extreme cancels the pending popup, so only the final peak is shown
					// once the excursion ends.
					peakHandler.removeMessages(0);
				}
			} else if (minActive) {
				peakHandler.sendEmptyMessageDelayed(0, 200);
				minActive = false;
			}
		} else if (newR >= maxThreshold) {
			if (newR > maxPeak) {
				maxPeak = newR;
				maxActive = true;
				peakHandler.removeMessages(1);
			}
		} else if (maxActive) {
			peakHandler.sendEmptyMessageDelayed(1, 200);
			maxActive = false;
		}
	}
}
