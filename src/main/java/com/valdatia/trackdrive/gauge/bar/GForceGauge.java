/*
 * Draws an acceleration gauge in g. It shows a shaded box with the absolute value as centred text
 * and a horizontal bar with a highlighted span from the centre. A needle bitmap sits at the signed
 * value. The value only arrives through setGForce and is only read by draw, so the caller sets it
 * before each frame. All geometry and paints are fixed in the constructor from the shared
 * GaugeStyle layout.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import app.lifecycle.AppBase;

import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.DrawableIds;

import graphics.bitmap.BitmapCache;

final class GForceGauge extends GaugeStyle {
    private final Rect bounds;
    private float gForce;
    private final Paint barPaint,activePaint, labelPaint;
    private final Bitmap needleBitmap;
    private final int needleHalfWidth;
    private final float barTop, barBottom, circleY, bitmapY;
    private final float borderSpacing;
    private final int scale;
    private int xLabelOffset;
    private int circleSize;

    public GForceGauge(int w, int h, Context context){
        super(w, h);
        // The box spans 40% of the width, centred on centerX, between the shared topY and bottomY.
        bounds = new Rect((int)(centerX-w*0.2f), topY , (int)(centerX + w*0.2f), bottomY);
        barTop=bottomY-h*0.05f;
        circleY=bottomY-h*0.04f;
        bitmapY=bottomY-h*0.04f-w*0.015f;
        barBottom=bottomY-h*0.03f;
        
        circleSize=(int) (w*0.01f);
        Resources res=context.getResources();
        needleBitmap=BitmapCache.getBitmap(res, DrawableIds.needle, (int)(w*0.03f), (int)(w*0.03f), true);
        needleHalfWidth = needleBitmap.getWidth()/2;
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(true);
        activePaint = new Paint(barPaint);
        res = AppBase.getAppContext().getResources();
        activePaint.setShader(new LinearGradient(0,barTop,0,barBottom, res.getColor(ColorIds.accent), res.getColor(ColorIds.accentGradientEnd), Shader.TileMode.CLAMP));
        barPaint.setShader(new LinearGradient(0,barTop,0,barBottom, 0xffC0C0C0, 0xff707070, Shader.TileMode.CLAMP));

        borderSpacing=w*0.03f;
        // Pixels per 1 g is the distance from the centre to the inner bar end, so ±1 puts the
        // needle at a bar end and larger values go past it. For example, w=1000 gives centerX 500,
        // left 300, spacing 30 and a scale of 170.
        scale = (int) (centerX - bounds.left - borderSpacing);
        // Half the width of "0.0" in the big paint, so the " G" label starts just right of the
        // centred number.
        xLabelOffset = (int) (bigTextPaint.measureText("0.0")/2);
        labelPaint = new Paint(mediumTextPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void draw(Canvas canvas) {
        //background
        canvas.drawRect(bounds, shadowPaint);
        //draw text (big, correct value)
        canvas.drawText(decimalFormat.format(Math.abs(gForce)), centerX,bounds.centerY() , bigTextPaint);
        canvas.drawText(" G", centerX+xLabelOffset,bounds.centerY() , labelPaint);

        // The signed value maps to x, so negative values move the needle left of centre.
        float xPos = centerX + gForce * scale;
        canvas.drawRect(bounds.left + borderSpacing, barTop, bounds.right - borderSpacing, barBottom, barPaint);
        
        canvas.drawCircle(bounds.left + borderSpacing,circleY,circleSize, barPaint);
        canvas.drawCircle(bounds.right - borderSpacing,circleY,circleSize, barPaint);
        canvas.drawCircle(centerX, circleY, circleSize, activePaint);
        // The active span runs from the centre to the needle on either side, and min/max keep the
        // left edge below the right.
        canvas.drawRect(Math.min(centerX, xPos), barTop, Math.max(centerX, xPos), barBottom, activePaint);
        
        //draw needle
        canvas.drawBitmap(needleBitmap, xPos-needleHalfWidth, bitmapY, null);
    }

    public void setGForce(float gForce) {
        this.gForce = gForce;
    }
}
