/*
 * Base for every dial scale in this package. Each subclass says whether it is enabled, which
 * request codes it needs through addFlags, how to pull its number from a BtPacket through
 * readValue, and how to title and label the dial. On top of GaugeModel, it keeps an integer type
 * code and runs each normalized value through a MovingAverage before returning it.
 */
package com.valdatia.zeiger.coredrive.gauge;

import app.car.BtPacket;
import app.prefs.Prefs.CdPrefs;
import stats.MovingAverage;
import com.valdatia.zeiger.zifferblatt.GaugeModel;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

/**
 * Stellt die Skala einer anzuzeigenden Messgröße in einem Dial dar.
 */
public abstract class DialScale extends GaugeModel {
	/**
	 * Fixed per subclass through the constructor, for example 3 for RpmScale and 0 for EmptyScale.
	 */
	final int type;
	/**
	 * Built with 1 until setSmoothing replaces it.
	 */
	MovingAverage smoother = new MovingAverage(1);

	public DialScale(int type) {
		super(CdPrefs.anzeigedauerMax);
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public abstract String getTitle2();

	public abstract boolean isEnabled();

	public abstract void addFlags(Set<Integer> pids, Set<Integer> flags);

	public abstract float readValue(BtPacket packet);

	public boolean isHighlighted() {
		return false;
	}

	public void resetSmoother() {
		// Clears the model state and the averaging window together, so neither keeps earlier
		// values.
		reset();
		smoother.reset();
	}

	public void setSmoothing(int params) {
		// Replaces the instance, so the samples collected so far are dropped.
		smoother = new MovingAverage(params);
	}

	@Override
	public final String toString() {
		// Declared final, so anything that prints a scale shows its localized title.
		return getTitle2();
	}

	@Override
	public double getNormalizedValue() {
		// Every call adds a sample, so calling this more than once per reading gives that reading
		// more weight in the average.
		smoother.add((float) super.getNormalizedValue());
		return smoother.average();
	}

	/**
	 * Placeholder with type 0. It is always enabled, requests nothing, reads 0 and spans 0 to 1,
	 * so its range never has zero width.
	 */
	public static final class EmptyScale extends DialScale {
		public EmptyScale() {
			super(0);
		}

		@Override
		public void addFlags(Set<Integer> pids, Set<Integer> flags) {
		}

		@Override
		public float readValue(BtPacket packet) {
			return 0;
		}

		@Override
		public String getTitle2() {
			return "";
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getUnit() {
			return "";
		}

		@Override
		public double getMax() {
			return 1;
		}

		@Override
		public double getMin() {
			return 0;
		}

		@Override
		public ScaleType getScale() {
			return ScaleType.vier_acht;
		}

		@Override
		public String[] getScaleLabels() {
			return null;
		}

		@Override
		public double getTarget() {
			return 0;
		}

		@Override
		public String getCaption() {
			return "";
		}
	}
}
