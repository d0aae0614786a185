/*
 * Draws a dashboard panel on a Canvas: a strip of equal vertical segments lit in proportion to
 * value over maxValue, with the number right-aligned and the unit left-aligned at the panel
 * centre. The constructor derives the panel rectangle, gradients and segment rectangles once from
 * the sizes and paints that GaugeStyle provides. After that, updateValue only stores a number and
 * draw renders it. Subclasses set the maximum and the unit label, and one of them also formats the
 * number in the preferred speed unit.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import app.lifecycle.AppBase;

/**
 * Panel at the left of the replay dashboard: a row of segments lit from 0 up to the maximum, with
 * the value and its unit above. A tap on it switches to the next panel.
 */
abstract class SegmentedBar extends GaugeStyle {
    private final Rect bounds;
    private final Rect[] segments;
    private final int segmentCount;
    private final Paint activePaint, idlePaint;
    private final Paint valuePaint, unitPaint;
    /** value at which all segments are lit */
    private final float maxValue;

    /**
     * Read on every draw; updateValue is the only setter.
     */
    float value;

    SegmentedBar(int w, int h, float maxValue) {
        super(w, h);
        // A maximum of 0 or below would light everything, so it falls back to 1.
        this.maxValue = maxValue > 0 ? maxValue : 1;
        // The panel runs from the left edge to 0.21 of the width before centerX, between topY and
        // bottomY.
        bounds = new Rect(0, topY, (int) (centerX - 0.21f * width), bottomY);

        // Segments span from a tenth of the height below the centre to a tenth above the bottom,
        // leaving the upper half for the text; a panel from 100 to 300 gives segments from 220 to
        // 280.
        int y1 = bounds.centerY() + bounds.height() / 10;
        int y2 = bounds.bottom - bounds.height() / 10;
        activePaint = new Paint();
        // Both gradients run vertically over the same y1 to y2 span, so lit and idle segments
        // shade alike; CLAMP keeps the end colours beyond that span.
        activePaint.setShader(new LinearGradient(0, y1, 0, y2, fillPaint.getColor(), 0xff5b2a00, Shader.TileMode.CLAMP));
        idlePaint = new Paint();
        idlePaint.setStyle(Paint.Style.FILL);
        idlePaint.setShader(new LinearGradient(0, y1, 0, y2, 0xffc0c0c0, 0xff707070, Shader.TileMode.CLAMP));

        // Copies of the shared text paints, so changing their alignment leaves the originals
        // untouched.
        valuePaint = new Paint(bigTextPaint);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        unitPaint = new Paint(smallTextPaint);
        unitPaint.setTextAlign(Paint.Align.LEFT);

        // Same segment size and spacing as SegmentBarGauge.
        int segmentWidth = (int) (0.005f * width);
        int segmentStep = segmentWidth + (int) (0.0025f * width);
        int left = bounds.left + 2 * padding;
        // The count is how many whole steps fit between the padded edges; a width of 1000 gives a
        // 5 px segment and a 7 px step, so 350 px of room holds 50 segments.
        segmentCount = (bounds.right - 2 * padding - left) / segmentStep;
        segments = new Rect[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            int x = left + i * segmentStep;
            segments[i] = new Rect(x, y1, x + segmentWidth, y2);
        }
    }

    /** Text of the value in the unit shown by this panel: whole units, unless the bar overrides it */
    String formatValue(float value) {
        // Math.round rounds halves up, so 2.5 shows as "3".
        return Integer.toString(Math.round(value));
    }

    abstract String getUnitLabel();

    public void draw(Canvas canvas) {
        canvas.drawRect(bounds, shadowPaint);
        // The lit count is truncated, e.g. 4500 of a 9000 maximum with 50 segments lights 25;
        // values above the maximum light every segment, and negative values light none.
        int active = (int) (value / maxValue * segmentCount);
        for (int i = 0; i < segmentCount; i++) {
            canvas.drawRect(segments[i], i < active ? activePaint : idlePaint);
        }
        // Value and unit share the centre baseline: the value ends at centerX, and the unit starts
        // one padding to its right.
        canvas.drawText(formatValue(value), bounds.centerX(), bounds.centerY(), valuePaint);
        canvas.drawText(getUnitLabel(), bounds.centerX() + padding, bounds.centerY(), unitPaint);
    }

    public void updateValue(float value) {
        this.value = value;
    }

    /** The whole panel, used as its touch target */
    public Rect getFullBounds() {
        // Returns the internal Rect itself, so a caller that changes it also moves the drawn
        // panel.
        return bounds;
    }

    /** Engine speed in rpm */
    static final class ValueBar extends SegmentedBar {
        ValueBar(int w, int h, int maxRpm) {
            super(w, h, maxRpm);
        }

        @Override
        String getUnitLabel() {
            return "rpm";
        }
    }

    /** Power in kW, up to the car's power */
    static final class TorqueBar extends SegmentedBar {
        TorqueBar(int w, int h, int maxKw) {
            super(w, h, maxKw);
        }

        @Override
        String getUnitLabel() {
            return "kW";
        }
    }

    /** Torque in Nm, up to the car's torque */
    static final class SpeedBar extends SegmentedBar {
        SpeedBar(int w, int h, int maxNm) {
            super(w, h, maxNm);
        }

        @Override
        String getUnitLabel() {
            return "Nm";
        }
    }

    /** Vehicle speed in the chosen speed unit, up to the track's top value */
    static final class RpmBar extends SegmentedBar {
        RpmBar(int w, int h, int maxSpeed) {
            super(w, h, maxSpeed);
        }

        /**
         * Both the number and the unit are read from the preferences on every draw, so a change of
         * speed unit shows without creating a new bar.
         */
        @Override
        String formatValue(float value) {
            return AppBase.getPrefs().speedUnits.formatValue(value);
        }

        @Override
        String getUnitLabel() {
            return AppBase.getPrefs().speedUnits.getUnitAbbrev();
        }
    }
}
