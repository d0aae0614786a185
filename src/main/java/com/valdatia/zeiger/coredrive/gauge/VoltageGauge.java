/*
 * Defines a dial gauge for a voltage value from each packet on a fixed 8 to 16 scale, with nine
 * labels one volt apart and the target at the 8-volt minimum. Readouts use oneDecimalFormat with
 * commas turned into dots. The gauge is enabled only when firstPid66 is positive.
 */
package com.valdatia.zeiger.coredrive.gauge;

import android.content.Context;

import app.car.BtPacket;
import app.car.model.CarObject;
import com.valdatia.drivedeck.home.R;
import app.ui2.ViewUtils;
import com.valdatia.zeiger.zifferblatt.Dial.ScaleType;

import java.util.Set;

public class VoltageGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;

    private final String unit;

    public VoltageGauge(Context context, CarObject car) {
        super(13);
        // Checked once in the constructor.
        this.enabled = car.getEngineInfo().firstPid66() > 0;
        this.unit = context.getString(R.string.unit_Volt);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        // Only the second set receives a flag.
        BtAllSet.add(9);
    }

    @Override
    public float readValue(BtPacket packet) {
        return packet.getVoltage();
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
        return "Volt";
    }

    @Override
    public String getUnit() {
        // A locale decimal comma becomes a dot, so the readout looks the same in every locale.
        return ViewUtils.oneDecimalFormat.format(nearestExtreme()).replace(",", ".");
    }

    @Override
    public double getMax() {
        return 16;
    }

    @Override
    public double getMin() {
        // The scale starts at 8 rather than 0, so the needle range covers only 8 to 16.
        return 8;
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
        // The target sits at the 8-volt minimum.
        return getMin();
    }

    @Override
    public String getCaption() {
        // Same formatting as getUnit, applied to the label value.
        return ViewUtils.oneDecimalFormat.format(getLabelValue()).replace(",", ".");
    }

    /* --- Statische Eigenschaften --------------------------------------------------------------- */
    private final static String[] labels = {"8", "9", "10", "11", "12", "13", "14", "15", "16"};
}
