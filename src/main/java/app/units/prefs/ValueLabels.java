package app.units.prefs;

import android.content.Context;

import app.core.car.R;

public class ValueLabels {
	private final String firstLabel;
	private final String secondLabel;

	public ValueLabels(Context context) {
		firstLabel = context.getString(R.string.v_val_70);
		secondLabel = context.getString(R.string.v_val_140);
	}

	public String getFirstLabel() {
		return firstLabel;
	}

	public String getSecondLabel() {
		return secondLabel;
	}

	/**
	 * Bytes are signed, so this prints -128 to 127; a raw 200 prints as "-56".
	 */
	public String byteToString(byte value) {
		return Byte.toString(value);
	}
}
