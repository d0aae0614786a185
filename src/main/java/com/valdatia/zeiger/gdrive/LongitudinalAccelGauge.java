/*
 * Models the forward and backward acceleration shown on the top GDrive dial. onSensorValue stores
 * the negated first sensor value on a range of -12 to 12. The labels show whole numbers or tenths
 * of g, depending on elevationUnits.isInG(). AbstractAccelGauge tracks peaks beyond the threshold
 * and calls showPeak, which picks a braking or an acceleration label by sign. The gauge listens
 * for unit changes until stopListening removes it.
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
 * Object representing the car's acceleration in instantaneous forward/reverse direction.
 * <p>
 * Accelerometer gauge model able to track peak values on the gauge.
 */
public class LongitudinalAccelGauge extends AbstractAccelGauge implements SensorListener, UnitSettings.ChangeListener {

	DialView dial;
	MaxPopup maxPopup;

	/**
	 * These are the same nine magnitude labels as on the lateral gauge, symmetric about 0 at the
	 * centre.
	 */
	private final static String[] pointLabels = new String[]{"12", "9", "6", "3", "0", "3", "6", "9", "12"};
	private final static String[] pointLabelsDecimal = new String[]{"1.2", "0.9", "0.6", "0.3", "0", "0.3", "0.6",
			"0.9", "1.2"};

	/**
	 * Create a gauge that displays the longitudinal acceleration.
	 *
	 * @param dial Dial showing this gauge.
	 */
	public LongitudinalAccelGauge(DialView dial) {
		super(Prefs.GdPrefs.anzeigedauerMax, Prefs.GdPrefs.popupSchwelle);
		this.dial = dial;
		dial.setDatenTyp(this);
		// Requires the dial to sit two levels below a view group that contains max_speed_popup.
		maxPopup = (MaxPopup) ((ViewGroup) dial.getParent().getParent()).findViewById(id.max_speed_popup);
		AppBase.getPrefs().addListener(this);
	}

	@Override
	public void stopListening() {
		super.stopListening();
		AppBase.getPrefs().removeListener(this);
	}

	@Override
	public void showPeak(double peak) {
		// Negative and positive peaks use different popup labels.
		if (peak < 0) {
			// A negative peak gets the braking label, and if the popup does not show, nothing is
			// logged. Example: a peak of -7 is shown as the formatted magnitude 7.
			if (!maxPopup.show(AppBase.getPrefs().elevationUnits.formatValue((float) Math.abs(peak)),
					AppBase.getPrefs().elevationUnits.getTitle(), AppBase.getPrefs().elevationUnits.getBrakingLabel())) return;

			Logger.log(AppBase.getPrefs().elevationUnits.formatValue((float) Math.abs(peak)) + " " + AppBase.getPrefs().elevationUnits
					.getUnit());
		} else {
			// Zero and positive peaks use the acceleration label.
			if (!maxPopup.show(AppBase.getPrefs().elevationUnits.formatValue((float) Math.abs(peak)),
					AppBase.getPrefs().elevationUnits.getTitle(), AppBase.getPrefs().elevationUnits.getAccelerationLabel())) return;

			Logger.log(AppBase.getPrefs().elevationUnits.formatValue((float) Math.abs(peak)) + " " + AppBase.getPrefs().elevationUnits
					.getUnit());
		}
	}

	@Override
	public String getTitle() {
		return AppBase.getPrefs().elevationUnits.getTitle();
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
		if (AppBase.getPrefs().elevationUnits.isInG()) {
			return pointLabelsDecimal;
		} else {
			return pointLabels;
		}
	}

	@Override
	public void onUnitChanged(String key) {
		// Only the longitudinal unit key triggers rebinding through setDatenTyp.
		if (key.equals("pref_Laengsbeschleunigung")) {
			// Refresh the dial for the new unit.
			dial.setDatenTyp(this);
		}
	}

	@Override
	public double getTarget() {
		return 0;
	}

	@Override
	public boolean isInverted() {
		return true;
	}

	@Override
	public void onSensorValue(double horizontalA, double verticalA) {
		// The first sensor value is negated, so a positive reading moves the value toward getMin.
		setValue(-horizontalA);
	}

	private String formatAccel(double ms2) {
		if (AppBase.getPrefs().elevationUnits.isInG()) {
			// Dividing by SensorManager.GRAVITY_EARTH turns m/s² into g, so the scale end of 12
			// reads about 1.2.
			return ViewUtils.decimalFormat.format(ms2 / SensorManager.GRAVITY_EARTH);
		} else {
			return ViewUtils.decimalFormat.format(ms2);
		}
	}

	@Override
	public String getCaption() {
		String unit = formatAccel(Math.abs(getValue()));
		return unit.replace(",", ".");
	}

}
