/*
 * Needle dial built with a 90-degree argument to Dial. It sets its own segment counts per scale
 * type, its own angle range and a clip on the overlay.
 */
package com.valdatia.zeiger.powerdrive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.valdatia.zeiger.zifferblatt.Dial;
import com.valdatia.zeiger.zifferblatt.DialStyle;
import com.valdatia.zeiger.zifferblatt.GaugeModel;

public class ScaleDial extends Dial {

    public ScaleDial(Context context, DialStyle style, Rect drawRect, GaugeModel data) {
        super(context, style, drawRect, data, 90f);
    }

    @Override
    public void drawOverlay(Canvas canvas, Rect r) {
        // Clips to the left strip up to centerX × (1 + sin 27°). With centerX 200, the limit is
        // 290.
        int radius = (int) (r.centerX() * (1.0 + Math.sin(Math.toRadians(27.0))));
        canvas.clipRect(new Rect(r.left, r.top, radius, r.bottom));
    }

    @Override
    public void setScaleType(ScaleType scale) {
        // zwei_acht gives 15 segments, vier_acht gives 25, and every other style gives 20.
        switch (scale) {
            case zwei_acht -> segmentCount = 15;
            case vier_acht -> segmentCount = 25;
            default -> segmentCount = 20;
        }
    }

    @Override
    public void setAngleRange(float angleRange) {
        // The span always covers 137 degrees, shifted by angleRange. For example, 90 gives -20 to
        // 117.
        float amin = -110.0f + angleRange;
        float amax = 27.0f + angleRange;
        startAngle = amin;
        endAngle = amax;
        sweepAngle = amax - amin;
    }
}
