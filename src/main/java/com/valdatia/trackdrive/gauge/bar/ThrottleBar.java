/*
 * Computes two bar frames once, reaching from 0.35 of the height down to three paddings above
 * topY. update turns throttle percent and longitudinal g into fractions clamped to 0..1, and draw
 * fills each frame from its bottom by that fraction. Both fractions start at 0, so the bars stay
 * empty until the first update.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Two upright bars at the left edge of the replay dashboard: throttle (green, 0 to 100 %) and
 * braking (red, 0 to 1 g of deceleration). Without OBD data only the brake bar is shown.
 */
final class ThrottleBar extends GaugeStyle {
    private final Rect throttleFrame, brakeFrame;
    private final Paint throttlePaint, brakePaint, framePaint, labelPaint;
    private final boolean showThrottle;
    private float throttleFraction, brakeFraction;
    private boolean showValues;

    ThrottleBar(int w, int h, boolean showThrottle) {
        super(w, h);
        this.showThrottle = showThrottle;
        int top = (int) (0.35f * h);
        int bottom = topY - 3 * padding;
        int barWidth = (int) (0.02f * w);
        throttleFrame = new Rect(padding, top, padding + barWidth, bottom);
        // The brake frame always sits one padding right of the throttle frame, whether or not the
        // throttle bar is drawn.
        brakeFrame = new Rect(throttleFrame.right + padding, top, throttleFrame.right + padding + barWidth, bottom);

        throttlePaint = new Paint();
        throttlePaint.setStyle(Paint.Style.FILL);
        throttlePaint.setColor(0xff87a400);
        brakePaint = new Paint();
        brakePaint.setStyle(Paint.Style.FILL);
        brakePaint.setColor(0xffcd0000);
        framePaint = new Paint(thinStrokePaint);
        labelPaint = new Paint(smallTextPaint);
    }

    /**
     * @param throttlePct throttle position in percent
     * @param accelG      longitudinal acceleration in g; negative values are braking
     * @param showValues  also write the numbers under the bars
     */
    void update(float throttlePct, float accelG, boolean showValues) {
        // Clamped to 0..1, so 130 % draws a full bar and -5 % an empty one.
        throttleFraction = Math.max(0, Math.min(1, throttlePct / 100f));
        // Only deceleration fills the brake bar, capped at 1 g: -0.45 g gives 0.45, and any
        // positive acceleration gives 0.
        brakeFraction = accelG < 0 ? Math.min(1, -accelG) : 0;
        this.showValues = showValues;
    }

    public void draw(Canvas canvas) {
        if (showThrottle) drawBar(canvas, throttleFrame, throttleFraction, throttlePaint, "THR",
                Integer.toString(Math.round(throttleFraction * 100)));
        drawBar(canvas, brakeFrame, brakeFraction, brakePaint, "BRK", decimalFormat.format(brakeFraction));
    }

    private void drawBar(Canvas canvas, Rect frame, float fraction, Paint paint, String label, String valueText) {
        // Order matters: shadow background first, then the fill, then the outline on top so the
        // fill never covers it.
        canvas.drawRect(frame, shadowPaint);
        // The fill grows upward from the bottom edge; fraction 0.25 on a 200 px frame starts 50 px
        // above the bottom.
        float top = frame.bottom - fraction * frame.height();
        canvas.drawRect(frame.left, top, frame.right, frame.bottom, paint);
        canvas.drawRect(frame, framePaint);
        canvas.drawText(label, frame.centerX(), frame.top - padding, labelPaint);
        // The number goes three paddings below the frame, and only when the last update asked for
        // values.
        if (showValues) canvas.drawText(valueText, frame.centerX(), frame.bottom + 3 * padding, labelPaint);
    }
}
