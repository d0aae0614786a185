/*
 * Defines a dial gauge for an air-flow value from each packet on a fixed 0 to 240 scale, with nine
 * labels 30 apart and the target at the minimum. Both readouts are whole numbers. The gauge is
 * enabled only when the engine info reports a positive firstPid16.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;

import app.car.BtPacket;
import app.car.model.CarObject;
import com.valdatia.drivedeck.home.R;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class FlowGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;

    private final String unit;

    public FlowGauge(Context context, CarObject car) {
        super(11);
        // Checked only once, so the gauge stays disabled for this instance even if the engine info
        // changes later.
        this.enabled = car.getEngineInfo().firstPid16() > 0;
        this.unit = context.getString(R.string.unit_flow);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        // Only the second set gets a flag, and the time-slot set is untouched.
        BtAllSet.add(4);
    }

    @Override
    public float readValue(BtPacket packet) {
        return packet.getMaf();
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
        return "g/s";
    }

    @Override
    public String getUnit() {
        // Rounded to a whole number, so an extreme of 119.6 shows as "120" and 119.4 shows as
        // "119".
        return Integer.toString((int) Math.round(nearestExtreme()));
    }

    @Override
    public double getMax() {
        return 240;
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
        return labels;
    }

    @Override
    public double getTarget() {
        // Tied to getMin, so moving the minimum also moves the target.
        return getMin();
    }

    @Override
    public String getCaption() {
        // Uses the same rounding as getUnit.
        return Integer.toString((int) Math.round(getLabelValue()));
    }

    /* --- Statische Eigenschaften --------------------------------------------------------------- */
    private final static String[] labels = {"0", "30", "60", "90", "120", "150", "180", "210", "240"};
}
