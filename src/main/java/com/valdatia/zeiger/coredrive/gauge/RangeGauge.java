/*
 * Defines a dial gauge for the intake temperature read from each packet, with its title symbol and
 * readouts taken from the temperature unit preference. When the unit code is 42, the scale runs 0
 * to 160 with labels 20 apart. Otherwise it runs from convert(0) to convert(320) with labels 40
 * apart. Every unit-dependent method reads the preference on each call, and the gauge is enabled
 * only when firstPid15 is positive.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;

import app.car.BtPacket;
import app.car.model.CarObject;
import app.lifecycle.AppBase;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class RangeGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;

    private final String unit;

    public RangeGauge(Context context, CarObject car) {
        super(12);
        this.enabled = car.getEngineInfo().firstPid15() > 0;
        // This resource string is returned by getTitle2, while getTitle gives the unit symbol.
        this.unit = context.getString(R.string.unit_lambda);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        BtAllSet.add(17); // the intake air temperature (PID 0x0F); flag 16 is the oil temperature, shown by OilTempScale
    }

    @Override
    public float readValue(BtPacket packet) {
        // Passed through unchanged, with no scaling or sentinel check.
        return packet.getIntakeTemp();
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
        return AppBase.getPrefs().temperatureUnit.getUnitSymbol();
    }

    @Override
    public String getUnit() {
        // Formatting always goes through the temperature unit, while the bounds, labels and target
        // branch on code 42.
        return AppBase.getPrefs().temperatureUnit.format((float) nearestExtreme());
    }

    @Override
    public double getMax() {
        // getMax, getMin, getScaleLabels and getTarget each test code 42 separately, so they must
        // change together or the labels stop matching the scale.
        if (AppBase.getPrefs().temperatureUnit.getCode() == 42) {
            return 160;
        } else {
            // The scale top is the converted value of 320, which lines up with the last entry of
            // longLabels.
            return AppBase.getPrefs().temperatureUnit.convert(320);
        }
    }

    @Override
    public double getMin() {
        if (AppBase.getPrefs().temperatureUnit.getCode() == 42) {
            return 0;
        } else {
            return AppBase.getPrefs().temperatureUnit.convert(0);
        }
    }

    @Override
    public ScaleType getScale() {
        return ScaleType.vier_acht;
    }

    @Override
    public String[] getScaleLabels() {
        if (AppBase.getPrefs().temperatureUnit.getCode() == 42) {
            // shortLabels end at 160, matching the code-42 maximum.
            return shortLabels;
        } else {
            // longLabels end at 320, matching the value passed to convert in getMax.
            return longLabels;
        }
    }

    @Override
    public double getTarget() {
        // Equal to getMin in both branches.
        if (AppBase.getPrefs().temperatureUnit.getCode() == 42) {
            return 0;
        } else {
            return AppBase.getPrefs().temperatureUnit.convert(0);
        }
    }

    @Override
    public String getCaption() {
        // Uses the same unit formatting as getUnit, applied to the label value.
        return AppBase.getPrefs().temperatureUnit.format((float) getLabelValue());
    }

    /* --- Statische Eigenschaften --------------------------------------------------------------- */
    private final static String[] shortLabels = {"0", "20", "40", "60", "80", "100", "120", "140", "160"};
    /**
     * Eight steps of 40 from 0, against eight steps of 20 in shortLabels.
     */
    private final static String[] longLabels = {"0", "40", "80", "120", "160", "200", "240", "280", "320"};
}
