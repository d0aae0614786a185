/*
 * FuelEconomyType shows a litres-per-hour reading on a 0 to 40 scale, even though its title comes
 * from the consumption preference. FuelDrive feeds it the smoothed litres-per-hour value through
 * setValue2. It shows "40+" when the value reaches the maximum. Its formatValue gives the trip
 * average as litres per hour from total litres and seconds.
 */
package com.valdatia.zeiger.fueldrive;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial;

public class FuelEconomyType extends FuelDataType {

    private static final String[] labels = new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40"};

    @Override
    public String getTitle() {
        return AppBase.getPrefs().consumption.getTitle();
    }

    @Override
    public String getUnit() {
        // "40+" appears only when nearestExtreme equals exactly 40; any lower extreme is formatted
        // as a whole number.
        if (nearestExtreme() == getMax())
            return "40+";
        else {
            double nearest = nearestExtreme();
            return ViewUtils.wholeFormat.format(nearest).replace(",", ".");
        }
    }

    @Override
    public String getCaption() {
        if (getValue() == getMax())
            return "40+";
        return ViewUtils.wholeFormat.format(getValue()).replace(",", ".");
    }

    @Override
    public String[] getScaleLabels() {
        return labels;
    }

    @Override
    public double getMax() {
        return 40;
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
        // Takes litres and seconds only; the metres total is not used. An infinite result shows
        // "0.0".
        final double range = AppBase.getPrefs().consumption.calcLitresPerHour(delta_l, delta_s);
        if (range == Double.POSITIVE_INFINITY)
            return "0.0";
        return range >= getMax() ? "40+" : ViewUtils.wholeFormat.format(range).replace(",", ".");
    }

    @Override
    public void setValue2(double value) {
        // NaN and negative values leave the value unchanged and only re-sync. There is no "-"
        // state here, unlike FuelConsumptionType.
        if (Double.isNaN(value) || value < 0) {
            syncValue();
        } else {
            setValue(value);
        }
    }

    @Override
    public double getTarget() {
        return 0;
    }
}
