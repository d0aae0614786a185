/*
 * FuelConsumptionType drives the dial with consumption per 100 km on a 0 to 40 scale. setValue2
 * takes the smoothed value from FuelDrive, and getCaption and getUnit produce the dial's text.
 * When the shared static reduced flag is on, both the live value and the trip average from
 * formatValue are capped at 29.5. Without that flag, values at or above 40 show as "40+".
 */
package com.valdatia.zeiger.fueldrive;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial;

public class FuelConsumptionType extends FuelDataType {

    private static final String[] labels = new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40"};

    /**
     * Set when setValue2 receives a negative marker; getCaption then shows "-" until a valid value
     * arrives.
     */
    boolean infinite = false;

    @Override
    public String getTitle() {
        return AppBase.getPrefs().consumption.getTitle();
    }

    @Override
    public String getUnit() {
        if (nearestExtreme() == getMax())
            return "40+";
        else {
            double nearest = nearestExtreme();
            return ViewUtils.wholeFormat.format(nearest).replace(",", ".");
        }
    }

    @Override
    public String getCaption() {
        if (infinite)
            return "-";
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
        // The average comes from the trip's metres and litres. An infinite result, which the code
        // treats as "no usable average", shows "0.0".
        final double range = AppBase.getPrefs().consumption.calcConsumptionPer100km(delta_m, delta_l);
        if (range == Double.POSITIVE_INFINITY)
            return "0.0";
        // With reduced set, the result is capped before formatting, so "40+" never appears. For
        // example, 35 becomes min(29.5, 35) = 29.5.
        if (FuelDataType.reduced)
            return ViewUtils.wholeFormat.format(Math.min(29.5, range)).replace(",", ".");
        return range >= getMax() ? "40+" : ViewUtils.wholeFormat.format(range).replace(",", ".");
    }

    /**
     * Sets the gauge value.
     *
     * @param value - a value, or NAN or negative for exceptional conditions
     */
    @Override
    public void setValue2(double value) {
        if (Double.isNaN(value)) {
            infinite = false;
            syncValue();
        } else if (value < 0) {
            // FuelDrive.onPosition sends -1 when the raw consumption is NaN or infinite, which
            // selects this "-" state.
            infinite = true;
            syncValue();
        } else {
            infinite = false;
            // In reduced mode, a live value of 33.0 is stored as 29.5; a value of 12.0 is stored
            // unchanged.
            setValue(reduced ? Math.min(value, 29.5) : value);
        }
    }

    @Override
    public double getTarget() {
        return 0;
    }
}
