/*
 * Defines a dial gauge for manifold pressure, dividing each packet's value by 100 before display.
 * When the pressure unit code is 44, the scale runs 0 to 3.2 with labels 0.4 apart. Otherwise it
 * runs from convert(0) to convert(48) with labels 6 apart. Unit-dependent methods read the
 * preference on each call. The gauge is enabled only when firstPid11 is positive.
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

public class PressureGauge extends DialScale {
    /* Instanzvariablen */
    boolean enabled = false;
    private final String unit;

    private final static String[] barLabels = {"0", "0.4", "0.8", "1.2", "1.6", "2.0", "2.4", "2.8", "3.2"};
    private final static String[] psiLabels = {"0", "6", "12", "18", "24", "30", "36", "42", "48"};

    public PressureGauge(Context context, CarObject car) {
        super(10);
        // Evaluated once at construction.
        this.enabled = car.getEngineInfo().firstPid11() > 0;
        this.unit = context.getString(R.string.unit_pressure);
    }

    @Override
    public void addFlags(Set<Integer> BtTimeSlotSet, Set<Integer> BtAllSet) {
        BtAllSet.add(6); // flag 6 orders the manifold pressure (PID 0x0B); 17 is the intake air temperature
    }

    @Override
    public float readValue(BtPacket packet) {
        // -1000 is returned before the division so it stays -1000 instead of being scaled to -10.
        // Any other value is divided, so a raw 150 becomes 1.5.
        if (packet.getMap() == -1000)
            return -1000;
        return packet.getMap() / 100.0f;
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
            return ViewUtils.decimalFormat.format(nearestExtreme()).replace(",", ".");
        else
            return AppBase.getPrefs().pressureUnit.format((float) nearestExtreme());
    }

    @Override
    public double getMax() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return 3.2f;
        else
            return AppBase.getPrefs().pressureUnit.convert(48);
    }

    @Override
    public double getMin() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return 0;
        else
            return AppBase.getPrefs().pressureUnit.convert(0);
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
        // Target follows getMin in both units.
        return getMin();
    }

    @Override
    public String getCaption() {
        if (AppBase.getPrefs().pressureUnit.getCode() == 44)
            return ViewUtils.decimalFormat.format(getLabelValue()).replace(",", ".");
        else
            return AppBase.getPrefs().pressureUnit.format((float) getLabelValue());
    }
}
