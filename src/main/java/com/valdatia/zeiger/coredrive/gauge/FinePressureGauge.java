/*
 * Defines a dial gauge for a boost pressure reading whose title, scale, labels and readouts switch
 * between two pressure units. When the preference's pressure unit code is 44, it uses a 0 to 4
 * scale with labels 0.5 apart. Otherwise the top is convert(40) and it uses labels 5 apart. Each
 * unit-dependent method reads the preference on every call, so a change of unit applies on the
 * next call without rebuilding the gauge. The gauge is enabled only when firstPid112 is positive.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;

import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class FinePressureGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;
    private final String unit;

    /**
     * Each array holds nine evenly spaced labels from the minimum to that unit's maximum, so an
     * array and the getMax branch for the same unit must be changed together.
     */
    private final static String[] barLabels = {"0", "0.5", "1", "1.5", "2", "2.5", "3", "3.5", "4"};
    private final static String[] psiLabels = {"0", "5", "10", "15", "20", "25", "30", "35", "40"};

    public FinePressureGauge(Context context, CarObject car) {
        super(17);
        // Evaluated once in the constructor, so later engine info changes are not picked up.
        this.enabled = car.getEngineInfo().firstPid112() > 0;
        this.unit = context.getString(R.string.unit_Boost);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        BtAllSet.add(18);
    }

    @Override
    public float readValue(BtPacket packet) {
        if(packet.getBoostPressure() == -1000)
            return -1000;
        return packet.getBoostPressure();
    }

    @Override
    public String getTitle2() {
        return unit;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getTitle() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return "bar";
        else
            return "psi";
    }

    @Override
    public String getUnit() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return ViewUtils.decimalFormat.format(nearestExtreme());
        else
            return ViewUtils.decimalFormat.format(AppBase.getPrefs().pressureUnit.toDisplayPressure((float)nearestExtreme()));
    }

    @Override
    public double getMax() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return 4;
        else
            return AppBase.getPrefs().pressureUnit.convert(40);
    }

    @Override
    public double getMin() {
        return 0;
    }

    @Override
    public ScaleType getScale() {
        return ScaleType.vier_acht;
    }

    @Override
    public String[] getScaleLabels() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return barLabels;
        else
            return psiLabels;
    }

    @Override
    public double getTarget() {
        // Target follows getMin, which is 0 in both units.
        return getMin();
    }

    @Override
    public String getCaption() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return ViewUtils.decimalFormat.format(getLabelValue());
        else
            return ViewUtils.decimalFormat.format(AppBase.getPrefs().pressureUnit.toDisplayPressure((float)getLabelValue()));
    }
}
