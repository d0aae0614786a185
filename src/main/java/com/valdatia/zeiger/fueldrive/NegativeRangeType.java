/*
 * NegativeRangeType shows distance per litre on a reversed scale from -24 to 0: each reading is
 * stored negated, and getCaption and getUnit negate it again for display. The labels run from 24
 * down to 0 to match. FuelDrive passes 100 divided by the consumption per 100 km to setValue2, so
 * higher economy moves the value toward -24, which reads "24+".
 */
package com.valdatia.zeiger.fueldrive;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial;

/**
 * Negative range gauge for FuelDrive
 */
public class NegativeRangeType extends FuelDataType {

    private static final String[] labels = new String[]{"24", "21", "18", "15", "12", "9", "6", "3", "0"};

    @Override
    public String getTitle() {
        return AppBase.getPrefs().consumption.getTitle();
    }

    @Override
    public String getUnit() {
        // The "+" case here is the minimum (-24), not the maximum, because the values are stored
        // negated.
        if (nearestExtreme() == getMin())
            return "24+";
        else {
            double nearest = nearestExtreme();
            return ViewUtils.wholeFormat.format(-nearest).replace(",", ".");
        }
    }

    @Override
    public String getCaption() {
        if (getValue() == getMin())
            return "24+";
        // Negates for display: a stored -8 shows as "8".
        return ViewUtils.wholeFormat.format(-getValue()).replace(",", ".");
    }

    @Override
    public String[] getScaleLabels() {
        return labels;
    }

    @Override
    public double getMax() {
        return 0;
    }

    @Override
    public double getMin() {
        return -24;
    }

    @Override
    public Dial.ScaleType getScale() {
        return Dial.ScaleType.zwei_acht;
    }

    @Override
    public String formatValue(double delta_s, double delta_m, double delta_l) {
        // The trip value comes from metres and litres, so a trip with no fuel used gives infinity
        // and shows "24+".
        final double range = AppBase.getPrefs().consumption.calcKmPerLitre(delta_m, delta_l);
        // Formats calcKmPerLitre directly, without negation. Infinity is shown as "24+".
        if (range == Double.POSITIVE_INFINITY)
            return "24+";
        return ViewUtils.wholeFormat.format(range).replace(",", ".");
    }

    /**
     * Sets the gauge value negated; an infinite value is shown at the minimum.
     */
    @Override
    public void setValue2(double value) {
        if (Double.isNaN(value) || value < 0) {
            syncValue();
        } else {
            // 20 km/L is stored as -20; infinity goes straight to the -24 minimum.
            setValue(Double.isInfinite(value) ? getMin() : -value);
        }
    }

    @Override
    public double getTarget() {
        return 0;
    }
}
