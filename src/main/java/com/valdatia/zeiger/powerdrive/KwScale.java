/*
 * Supplies a dial's scale for power by rounding the car's two power ratings up to a fixed ladder
 * of ceilings, picking a tick style for each ceiling and building matching label arrays. The
 * constructor and applyData both go through applyKw, which rebuilds styles and labels only when a
 * ceiling changes and reports that with its return value. The getters then choose between the two
 * sets by the kw unit store's mode. Mode 6 selects the set built from getKw. Any other mode
 * selects the set built from getPs, with its maximum divided by 1.359622.
 */
package com.valdatia.zeiger.powerdrive;

import app.car.model.CarObject;
import app.lifecycle.AppBase;
import app.prefs.Prefs;

import com.valdatia.zeiger.zifferblatt.Dial;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

public class KwScale extends GaugeModel {

    /**
     * Both start at 0, which roundUpKw never returns, so the first applyKw call always fills the
     * styles and labels.
     */
    int mainMax = 0, altMax = 0;
    Dial.ScaleType mainTickStyle, altTickStyle;
    String[] mainLabels, altLabels;



    public KwScale(CarObject car) {
        super(Prefs.PdPrefs.anzeigedauerMax);
        applyKw(car.getPs(), car.getKw());
    }

    /**
     * Picks the smallest ceiling on the ladder that is at least base, so 0, negatives and 210 give
     * 210, and 215 gives 240. Anything above 1050 falls back to 210 rather than growing the scale.
     */
    int roundUpKw(int base) {
        if (base <= 210) {
            return 210;
        } else if (base <= 240) {
            return 240;
        } else if (base <= 280) {
            return 280;
        } else if (base <= 320) {
            return 320;
        } else if (base <= 350) {
            return 350;
        } else if (base <= 400) {
            return 400;
        } else if (base <= 420) {
            return 420;
        } else if (base <= 480) {
            return 480;
        } else if (base <= 560) {
            return 560;
        } else if (base <= 640) {
            return 640;
        } else if (base <= 700) {
            return 700;
        } else if (base <= 800) {
            return 800;
        } else if (base <= 840) {
            return 840;
        } else if (base <= 960) {
            return 960;
        } else if (base <= 1050) {
            return 1050;
        } else {
            return 210;
        }
    }

    /**
     * Styles ending in acht split the scale into 8 label steps, and all others into 7.
     */
    int divisorFor(Dial.ScaleType ts) {
        return switch (ts) {
            case zwei_acht, drei_acht, vier_acht -> 8;
            default -> 7;
        };
    }

    /**
     * Only exact ladder values are expected here; 210 and any value off the ladder fall to the
     * default.
     */
    Dial.ScaleType tickStyleFor(int base) {
        return switch (base) {
            case 240 -> Dial.ScaleType.zwei_acht;
            case 280 -> Dial.ScaleType.drei_sieben;
            case 320 -> Dial.ScaleType.drei_acht;
            case 350 -> Dial.ScaleType.vier_sieben;
            case 400 -> Dial.ScaleType.vier_acht;
            case 420 -> Dial.ScaleType.zwei_sieben;
            case 480 -> Dial.ScaleType.zwei_acht;
            case 560 -> Dial.ScaleType.drei_sieben;
            case 640 -> Dial.ScaleType.drei_acht;
            case 700 -> Dial.ScaleType.vier_sieben;
            case 800 -> Dial.ScaleType.vier_acht;
            case 840 -> Dial.ScaleType.drei_sieben;
            case 960 -> Dial.ScaleType.drei_acht;
            case 1050 -> Dial.ScaleType.vier_sieben;
            default -> Dial.ScaleType.zwei_sieben;
        };

    }

    /**
     * Returns labelCount + 1 strings from "0" up in equal integer steps. For example, 240 with 8
     * steps gives a step of 30 and labels 0, 30, …, 240. Each ladder ceiling divides evenly by the
     * divisor its style gets.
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
        return applyKw(car.getPs(), car.getKw());
    }

    /**
     * The ps value feeds the main set and the kw value feeds the alt set, and each set is rounded
     * separately.
     */
    boolean applyKw(int ps, int kw) {
        int newPos = roundUpKw(ps);
        int newAlt = roundUpKw(kw);
        if (newPos != mainMax || newAlt != altMax) {
            mainMax = newPos;
            altMax = newAlt;
            mainTickStyle = tickStyleFor(mainMax);
            altTickStyle = tickStyleFor(altMax);
            mainLabels = buildLabels(mainMax, divisorFor(mainTickStyle));
            altLabels = buildLabels(altMax, divisorFor(altTickStyle));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public String getTitle() {
        return AppBase.getUnitPrefs().kwStore.getName();
    }

    @Override
    public double getMax() {
        if (AppBase.getUnitPrefs().kwStore.getUnitMode() == 6) {
            return altMax;
        } else {
            // The main set's ceiling is divided back down. For example, 280 / 1.359622 gives about
            // 205.9.
            return mainMax / 1.359622;
        }
    }

    @Override
    public double getMin() {
        return 0.0;
    }

    @Override
    public Dial.ScaleType getScale() {
        if (AppBase.getUnitPrefs().kwStore.getUnitMode() == 6) {
            return altTickStyle;
        } else {
            return mainTickStyle;
        }
    }

    @Override
    public double getTarget() {
        return 0.0;
    }

    @Override
    public String getCaption() {
        return AppBase.getUnitPrefs().kwStore.format((float) getValue());
    }

    @Override
    public String getUnit() {
        // Formats the value from nearestExtreme with the unit store, not a unit name.
        return AppBase.getUnitPrefs().kwStore.format((float) nearestExtreme());
    }

    @Override
    public String[] getScaleLabels() {
        if (AppBase.getUnitPrefs().kwStore.getUnitMode() == 6) {

            return altLabels;
        } else {
            return mainLabels;
        }
    }

}
