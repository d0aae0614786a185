/*
 * Loads two fixed labels and a quantity name from string resources once, and renders gear values
 * held as signed bytes as plain decimal text.
 */
package app.units.prefs;

import android.content.Context;

import com.valdatia.drivedeck.home.R;

public class ValueLabels {
	private final String firstLabel;
	private final String secondLabel;
	private final String label;

	public ValueLabels(Context context) {
		firstLabel = context.getString(R.string.v_val_70);
		secondLabel = context.getString(R.string.v_val_140);
		label = context.getString(R.string.units_gear);
	}

	public String getFirstLabel() {
		return firstLabel;
	}

	public String getSecondLabel() {
		return secondLabel;
	}

	/**
	 * Byte.toString keeps the sign, so a byte of -1 shows as -1 rather than 255.
	 */
	public String byteToString(byte value) {
		return Byte.toString(value);
	}

	public String format(byte value) {
		return byteToString(value);
	}

	/**
	 * A gear number has no unit.
	 */
	public String getUnit() {
		return "";
	}

	/**
	 * Name of the quantity, e.g. for a column header.
	 */
	public String getLabel() {
		return label;
	}
}
