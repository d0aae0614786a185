/*
 * Co2LitersType drives the dial for the CO2 reading on a fixed 0 to 80 scale, shown as whole
 * numbers. FuelDrive calls setValue2 on every smoothed sample, whichever type is on the dial.
 * getCaption and getUnit give the dial's text, with values at the 80 maximum shown as "80+".
 * formatValue works separately from trip totals of litres and seconds.
 */
package com.valdatia.zeiger.fueldrive;

import app.lifecycle.AppBase;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial;

public class Co2LitersType extends FuelDataType {

    private static final String[] labels = new String[]{"0", "10", "20", "30", "40", "50", "60", "70", "80"};

    @Override
    public String getTitle() {
        return AppBase.getPrefs().co2.getTitle();
    }

    @Override
    public String getUnit() {
        // Only an extreme exactly at the 80 maximum shows "80+"; any other extreme is formatted as
        // a whole number with "." as the separator.
        if (nearestExtreme() == getMax())
            return "80+";

        return ViewUtils.wholeFormat.format(nearestExtreme()).replace(",", ".");
    }

    @Override
    public String getCaption() {
        if (getValue() == getMax())
            return "80+";
        return ViewUtils.wholeFormat.format(getValue()).replace(",", ".");
    }

    @Override
    public String[] getScaleLabels() {
        return labels;
    }

    @Override
    public double getMax() {
        return 80;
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
        // The rate comes from total litres and elapsed seconds; an infinite result is shown as
        // "0.0" instead of "80+".
        final double kgPerHour = AppBase.getPrefs().co2.kgPerHourAt(delta_l, delta_s, petrol);
        if (kgPerHour == Double.POSITIVE_INFINITY)
            return "0.0";
        return kgPerHour >= getMax() ? "80+" : ViewUtils.wholeFormat.format(kgPerHour).replace(",", ".");
    }

    @Override
    public void setValue2(double value) {
        // Unlike the grams type, this type keeps no "-" state: NaN and negative values both just
        // re-sync the gauge.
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
