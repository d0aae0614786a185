/*
 * Models the sideways acceleration shown on the left GDrive dial. onSensorValue stores the second
 * sensor value unchanged on a range of -12 to 12. The dial's nine labels show either whole numbers
 * or tenths of g, depending on pressurePref.isInG(). AbstractAccelGauge tracks peaks and calls
 * showPeak with them, and this gauge also listens for unit changes and rebinds itself to its dial.
 * stopListening must be called to remove that preferences listener.
 */
package com.valdatia.zeiger.gdrive;

import android.hardware.SensorManager;
import android.view.ViewGroup;

import app.ui2.ViewUtils;
import com.valdatia.gservice.SensorListener;
import com.valdatia.drivedeck.home.R.id;

import app.car.logging.Logger;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.units.prefs.UnitSettings;

import com.valdatia.zeiger.zifferblatt.Dial;
import com.valdatia.zeiger.zifferblatt.DialView;
import com.valdatia.zeiger.zifferblatt.MaxPopup;

/**
 * Object representing the car's acceleration sideways when curving.
 * <p>
 * Accelerometer gauge model able to track peak values on the gauge.
 */
public class LateralAccelGauge extends AbstractAccelGauge implements SensorListener, UnitSettings.ChangeListener {

	DialView dial;
	MaxPopup maxPopup;

	/**
	 * Labels run from one end of the scale through 0 to the other end and show only magnitudes on
	 * both sides.
	 */
	private final static String[] pointLabels = new String[]{"12", "9", "6", "3", "0", "3", "6", "9", "12"};
	private final static String[] pointLabelsDecimal = new String[]{"1.2", "0.9", "0.6", "0.3", "0", "0.3", "0.6",
			"0.9", "1.2"};

	/**
	 * Create a gauge that displays the lateral acceleration.
	 *
	 * @param gauge Dial showing this gauge.
	 */
	public LateralAccelGauge(DialView gauge) {
		super(Prefs.GdPrefs.anzeigedauerMax, Prefs.GdPrefs.popupSchwelle);
		dial = gauge;
		dial.setDatenTyp(this);
		// The popup is found in the dial's grandparent view, so the layout must nest the dial two
		// levels below a group that contains max_speed_popup.
		maxPopup = (MaxPopup) ((ViewGroup) gauge.getParent().getParent()).findViewById(id.max_speed_popup);
		AppBase.getPrefs().addListener(this);
	}

	@Override
	public void stopListening() {
		super.stopListening();
		AppBase.getPrefs().removeListener(this);
	}

	@Override
	public void showPeak(double peak) {
		// Only the magnitude of the peak is shown, and a log entry is written only when show
		// returns true.
		if (maxPopup.show(AppBase.getPrefs().pressurePref.formatValue((float) Math.abs(peak)),
				AppBase.getPrefs().pressurePref.getTitle(), AppBase.getPrefs().pressurePref.getLabel())) {
			Logger.log(AppBase.getPrefs().pressurePref.formatValue((float) Math.abs(peak)) + " " + AppBase.getPrefs().pressurePref
					.getUnit());
		}
	}

	@Override
	public String getTitle() {
		return AppBase.getPrefs().pressurePref.getTitle();
	}

	@Override
	public String getUnit() {
		String unit = formatAccel(Math.abs(nearestExtreme()));
		return unit.replace(",", ".");
	}

	@Override
	public double getMax() {
		return 12; // 1.2g
	}

	@Override
	public double getMin() {
		return -12; // 1.2g
	}

	@Override
	public Dial.ScaleType getScale() {
		return Dial.ScaleType.zwei_acht;
	}

	@Override
	public String[] getScaleLabels() {
		if (AppBase.getPrefs().pressurePref.isInG()) {
			return pointLabelsDecimal;
		} else {
			return pointLabels;
		}
	}

	@Override
	public double getTarget() {
		return 0;
	}

	@Override
	public void onUnitChanged(String key) {
		// Changes to other unit keys are ignored.
		if (key.equals("pref_Querbeschleunigung")) {
			// Refresh the dial for the new unit.
			dial.setDatenTyp(this);
		}
	}

	@Override
	public boolean isInverted() {
		return true;
	}

	@Override
	public void onSensorValue(double horizontalA, double verticalA) {
		setValue(verticalA);
	}

	private String formatAccel(double ms2) {
		if (AppBase.getPrefs().pressurePref.isInG()) {
			// Example: 9.80665 m/s² becomes 1 before formatting; when g is not selected, the raw
			// m/s² value is formatted.
			return ViewUtils.decimalFormat.format(ms2 / SensorManager.GRAVITY_EARTH);
		} else {
			return ViewUtils.decimalFormat.format(ms2);
		}
	}

	@Override
	public String getCaption() {
		String unitValue = formatAccel(Math.abs(getValue()));
		return unitValue.replace(",", ".");
	}
}
