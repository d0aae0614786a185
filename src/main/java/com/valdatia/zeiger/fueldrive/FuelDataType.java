package com.valdatia.zeiger.fueldrive;

import app.prefs.Prefs;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

/**
 * Base for FuelDrive dial readings. petrol and reduced are static and shared by every
 * instance. isInverted is always true.
 */
public abstract class FuelDataType extends GaugeModel {

    static boolean petrol = true;

    static boolean reduced;

    public FuelDataType() {
        super(Prefs.FdPrefs.anzeigedauerMax);
    }

    public abstract void setValue2(double value);

    @Override
    public boolean isInverted() {
        return true;
    }

    public abstract String formatValue(double delta_s, double delta_m, double delta_l);
}
