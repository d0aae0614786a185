/*
 * Co2GramsType drives the dial when CO2 is shown as grams on a fixed 0 to 800 scale. FuelDrive
 * feeds it through setValue2 with each smoothed reading, and the dial's caption and unit text come
 * from getCaption and getUnit. Readings at or above 800 are shown as "800+". formatValue works
 * separately from trip totals, turning litres and metres into grams with the shared static petrol
 * flag.
 */
package com.valdatia.zeiger.fueldrive;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial;

public class Co2GramsType extends FuelDataType {

    private static final String[] labels = new String[]{"0", "100", "200", "300", "400", "500", "600", "700", "800"};

    /**
     * Set by setValue2 when a negative value arrives; while true, getCaption shows "-" instead of
     * a number.
     */
    boolean infinite = false;

    @Override
    public String getTitle() {
        return AppBase.getPrefs().co2.getTitle();
    }

    @Override
    public String getUnit() {
        // The unit text follows nearestExtreme rather than the current value, so it reads "800+"
        // only when that extreme sits exactly at the 800 maximum.
        if (nearestExtreme() == getMax())
            return "800+";

        return ViewUtils.oneDecimalFormat.format(nearestExtreme()).replace(",", ".");
    }

    @Override
    public String getCaption() {
        if (infinite)
            return "-";
        if (getValue() == getMax())
            return "800+";
        return ViewUtils.oneDecimalFormat.format(getValue()).replace(",", ".");
    }

    @Override
    public String[] getScaleLabels() {
        return labels;
    }

    @Override
    public double getMax() {
        return 800;
    }

    @Override
    public double getMin() {
        return 0;
    }

    @Override
    public Dial.ScaleType getScale() {
        return Dial.ScaleType.vier_acht;
    }

    @Override
    public String formatValue(double delta_s, double delta_m, double delta_l) {
        // Litres are passed before metres here, the reverse of the delta_m, delta_l order of the
        // method's own parameters.
        final double grams = AppBase.getPrefs().co2.gramsAt(delta_l, delta_m, petrol);
        // An infinite result is shown as "0.0", not as "800+".
        if (grams == Double.POSITIVE_INFINITY)
            return "0.0";
        return grams >= getMax() ? "800+" : ViewUtils.oneDecimalFormat.format(grams);
    }

    @Override
    public void setValue2(double value) {
        // NaN clears the infinite flag and re-syncs without setting a new value; FuelDrive never
        // passes NaN here because it checks for NaN first.
        if (Double.isNaN(value)) {
            infinite = false;
            syncValue();
            return;
        }
        // A negative value is the marker for "no valid reading": FuelDrive.onPosition passes -1
        // when consumption is NaN or infinite, and the caption then shows "-".
        if (value < 0) {
            infinite = true;
            syncValue();
        } else {
            infinite = false;
            // Infinity is clamped to the 800 maximum, so it reads as "800+" rather than being
            // passed to setValue.
            setValue(Double.isInfinite(value) ? getMax() : value);
        }
    }

    @Override
    public double getTarget() {
        return 0;
    }
}
