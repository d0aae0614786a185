/*
 * Supplies a dial's scale for torque. The car's maximum torque in N·m and its lb·ft conversion are
 * each rounded up to a fixed ladder of ceilings, given a tick style and labelled in five steps.
 * Construction and applyData share applyTorque, which rebuilds only when a ceiling changes and
 * returns whether it did. The getters choose the N·m set when the ps unit store's mode is 10 and
 * the lb·ft set otherwise.
 */
package com.valdatia.zeiger.powerdrive;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.prefs.Prefs;
import app.units.prefs.CadenceUnits;

import com.valdatia.zeiger.zifferblatt.Dial;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

public class PsScale extends GaugeModel {

    /**
     * Both maxima start at 0, which roundUpScale never returns, so the constructor always builds
     * labels and tick styles.
     */
    int nmMax, lbftMax;
    String[] nmLabels, lbftLabels;
    Dial.ScaleType nmTickStyle, lbftTickStyle;


    public PsScale(CarObject car) {
        super(Prefs.PdPrefs.anzeigedauerMax);
        applyTorque(car.getMaxTorque());
    }

    /**
     * Returns the smallest ladder ceiling that is at least base, so 0, negatives and 150 give 150,
     * and 320 gives 400. Anything above 1250 falls back to 150.
     */
    int roundUpScale(int base) {
        if (base <= 150) {
            return 150;
        } else if (base <= 200) {
            return 200;
        } else if (base <= 250) {
            return 250;
        } else if (base <= 300) {
            return 300;
        } else if (base <= 400) {
            return 400;
        } else if (base <= 450) {
            return 450;
        } else if (base <= 500) {
            return 500;
        } else if (base <= 600) {
            return 600;
        } else if (base <= 750) {
            return 750;
        } else if (base <= 800) {
            return 800;
        } else if (base <= 900) {
            return 900;
        } else if (base <= 1000) {
            return 1000;
        } else if (base <= 1250) {
            return 1250;
        } else {
            return 150;
        }
    }

    /**
     * Every style here ends in acht, but labels are still built with 5 steps in applyTorque, so
     * tick style and label count are chosen independently. 150 and off-ladder values take the
     * default.
     */
    Dial.ScaleType tickStyleFor(int base) {
        return switch (base) {
            case 200 -> Dial.ScaleType.drei_acht;
            case 250 -> Dial.ScaleType.vier_acht;
            case 300 -> Dial.ScaleType.zwei_acht;
            case 400 -> Dial.ScaleType.drei_acht;
            case 450 -> Dial.ScaleType.zwei_acht;
            case 500 -> Dial.ScaleType.vier_acht;
            case 600 -> Dial.ScaleType.drei_acht;
            case 750 -> Dial.ScaleType.vier_acht;
            case 800 -> Dial.ScaleType.drei_acht;
            case 900 -> Dial.ScaleType.zwei_acht;
            case 1000 -> Dial.ScaleType.vier_acht;
            case 1250 -> Dial.ScaleType.zwei_acht;
            default -> Dial.ScaleType.zwei_acht;
        };
    }

    /**
     * Returns labelCount + 1 strings starting at "0" with an integer step of maxVal / labelCount.
     * For example, 450 over 5 gives 0, 90, …, 450. Every ladder ceiling divides evenly by 5.
     */
    public String[] buildLabels(int maxVal, int labelCount) {
        String[] labels = new String[labelCount + 1];
        labels[0] = "0";
        int x = maxVal / labelCount;
        for (int i = 1; i < labels.length; i++) {
            labels[i] = Integer.toString(x * i);
        }
        return labels;
    }

    public boolean applyData(CarObject car) {
        return applyTorque(car.getMaxTorque());
    }

    boolean applyTorque(int nm) {
        // The lb·ft value is truncated to an int before rounding up.
        int lbft = (int) CadenceUnits.nmToLbft(nm);
        // The N·m and lb·ft ceilings are rounded on the same ladder, so each may land on a
        // different rung. For example, 430 N·m gives 450, which has the zwei_acht style and a
        // label step of 90.
        int newNmMax = roundUpScale(nm);
        int newLbftMax = roundUpScale(lbft);
        // A change in either ceiling rebuilds both sets. When nothing changed, false tells the
        // caller it need not rebind the dial.
        if (newNmMax != this.nmMax || newLbftMax != this.lbftMax) {
            this.nmMax = newNmMax;
            this.lbftMax = newLbftMax;
            nmTickStyle = tickStyleFor(nmMax);
            lbftTickStyle = tickStyleFor(lbftMax);
            nmLabels = buildLabels(nmMax, 5);
            lbftLabels = buildLabels(lbftMax, 5);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        // The title comes from the unit store's getUnit, whereas KwScale uses getName.
        return AppBase.getUnitPrefs().psStore.getUnit();
    }

    @Override
    public double getMax() {
        if (AppBase.getUnitPrefs().psStore.getUnitMode() == 10) {
            return nmMax;
        } else {
            // In other modes the maximum is converted from lbftMax, so it follows the lb·ft rounding
            // rather than nmMax.
            return CadenceUnits.lbftToNm(lbftMax);
        }
    }

    @Override
    public double getMin() {
        return 0.0;
    }

    @Override
    public Dial.ScaleType getScale() {
        if (AppBase.getUnitPrefs().psStore.getUnitMode() == 10) {
            return nmTickStyle;
        } else {
            return lbftTickStyle;
        }
    }

    @Override
    public double getTarget() {
        return 0.0;
    }

    @Override
    public String getCaption() {
        return AppBase.getUnitPrefs().psStore.format((float) getValue());
    }

    @Override
    public String getUnit() {
        // Formats the value from nearestExtreme through the unit store, not a unit name.
        return AppBase.getUnitPrefs().psStore.format((float) nearestExtreme());
    }

    @Override
    public String[] getScaleLabels() {
        if (AppBase.getUnitPrefs().psStore.getUnitMode() == 10) {
            return nmLabels;
        } else {
            return lbftLabels;
        }
    }

}
