/*
 * Defines a dial gauge that reads an angle value from each packet and shows it on a fixed -60 to
 * 60 scale, with nine labels 15 apart and a target of 0. Both readouts are rounded to whole
 * numbers. The gauge is enabled only when the car's engine info reports a positive firstPid14.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;

import app.car.BtPacket;
import app.car.model.CarObject;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class AngleGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;

    private final String unit;

    public AngleGauge(Context context, CarObject car) {
        super(14);
        // Decided once at construction, so a later change in the engine info does not change
        // whether the gauge is enabled.
        this.enabled = car.getEngineInfo().firstPid14() > 0;
        this.unit = context.getString(R.string.unit_angle);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        // Only the second set receives a flag, and the time-slot set is left unchanged.
        BtAllSet.add(5);
    }

    @Override
    public float readValue(BtPacket packet) {
        return packet.getZwinkel();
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
        return "°OT";
    }

    @Override
    public String getUnit() {
        // The extreme is rounded to a whole number, and Math.round rounds halves upward, so -12.5
        // shows as "-12" and 12.5 shows as "13".
        return Integer.toString((int) Math.round(nearestExtreme()));
    }

    @Override
    public double getMax() {
        return 60;
    }

    @Override
    public double getMin() {
        return -60;
    }

    @Override
    public ScaleType getScale() {
        return ScaleType.vier_acht;
    }

    @Override
    public String[] getScaleLabels() {
        return labels;
    }

    @Override
    public double getTarget() {
        return 0;
    }

    @Override
    public String getCaption() {
        // Rounded the same way as getUnit, so the caption and the extreme readout always agree in
        // format.
        return Integer.toString((int) Math.round(getLabelValue()));
    }

    /* --- Statische Eigenschaften --------------------------------------------------------------- */
    private final static String[] labels = {"-60", "-45", "-30", "-15", "0", "15", "30", "45", "60"};
}
