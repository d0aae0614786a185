/*
 * Shared base for the bar gauges, holding static paints, a number format and static layout values
 * that every instance reads. The static block sets defaults once. Each constructor call then
 * overwrites the static width, height and band positions and rescales the text sizes and stroke
 * widths for the given size, so the most recently built gauge sets these values for all of them.
 * Subclasses read the fields right after super(w,h) to place their own bounds.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Color;
import android.graphics.Paint;

import app.lifecycle.AppBase;

import app.ui2.ViewUtils;

import com.valdatia.trackdrive.ColorIds;

import java.text.DecimalFormat;

abstract class GaugeStyle {
    /**
     * Formats with one decimal place and a leading zero: 1.27 becomes "1.3" and 0.04 becomes
     * "0.0".
     */
    static final DecimalFormat decimalFormat =  new DecimalFormat("0.0");
    
    static final Paint bigTextPaint = new Paint();//paint for 'big' text
    static final Paint mediumTextPaint;
    static final Paint smallTextPaint;
    static final Paint thickStrokePaint;
    static final Paint mediumStrokePaint;
    static final Paint thinStrokePaint;
    static final Paint shadowPaint = new Paint();
    static final Paint lightGreyPaint;
    static final Paint fillPaint;
    
    /**
     * Written by every constructor, so all gauges share one set of these values.
     */
    static int width, height, bottomY, topY, centerX;
    static int padding;
    
    static {
        bigTextPaint.setColor(0xFFFFFFFF);
        // The size of 25 is only a default; the constructor replaces the big, medium and small
        // text sizes with height-based ones.
        bigTextPaint.setTextSize(25);
        bigTextPaint.setAntiAlias(true);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        bigTextPaint.setFakeBoldText(true);
        bigTextPaint.setTypeface(ViewUtils.getTypeface());
        
        mediumTextPaint = new Paint();
        mediumTextPaint.setColor(0xFFFFFFFF);
        mediumTextPaint.setTextSize(25);
        mediumTextPaint.setAntiAlias(true);
        mediumTextPaint.setTextAlign(Paint.Align.CENTER);
        mediumTextPaint.setTypeface(ViewUtils.getTypeface());
        
        smallTextPaint = new Paint();
        smallTextPaint.setColor(0xFFFFFFFF);
        smallTextPaint.setTextSize(25);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextAlign(Paint.Align.CENTER);
        smallTextPaint.setTypeface(ViewUtils.getTypeface());
        
        thickStrokePaint = new Paint();
        thickStrokePaint.setColor(0xFFFFFFFF);
        thickStrokePaint.setStrokeWidth(8f);
        thickStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        thickStrokePaint.setStyle(Paint.Style.STROKE);
        thickStrokePaint.setAntiAlias(true);
        mediumStrokePaint = new Paint();
        mediumStrokePaint.setColor(0xFFFFFFFF);
        mediumStrokePaint.setStrokeWidth(4f);
        mediumStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        mediumStrokePaint.setStyle(Paint.Style.STROKE);
        mediumStrokePaint.setAntiAlias(true);
        thinStrokePaint = new Paint();
        thinStrokePaint.setColor(0xFFFFFFFF);
        thinStrokePaint.setStrokeWidth(2f);
        thinStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        thinStrokePaint.setStyle(Paint.Style.STROKE);
        thinStrokePaint.setAntiAlias(true);
        
        shadowPaint.setColor(Color.BLACK);
        // Translucent black (alpha 140 of 255), drawn behind each gauge as its background box.
        shadowPaint.setAlpha(140);
        
        lightGreyPaint = new Paint();
        lightGreyPaint.setColor(Color.LTGRAY);
        lightGreyPaint.setStyle(Paint.Style.FILL);
        
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
    }
    
    
    public GaugeStyle(int w, int h) {
        GaugeStyle.width = w;
        GaugeStyle.height = h;
        centerX = w/2;
        // Gauges sit in a horizontal band from 70% to 86.5% of the height, so h=1000 gives topY
        // 700 and bottomY 865.
        bottomY = (int) (h*0.865f);
        topY = (int) (h*0.7f);
        padding = (int) (w*0.01f);
        
        // Text scales with height: h=1000 gives 100, 50 and 30 px.
        bigTextPaint.setTextSize(0.1f*(float) h);
        mediumTextPaint.setTextSize(0.05f*(float) h);
        smallTextPaint.setTextSize((float) h*0.03f);
        
        // Stroke widths scale with width: w=1000 gives 10, 5 and 2.5 px.
        thickStrokePaint.setStrokeWidth(0.01f*(float)w);
        mediumStrokePaint.setStrokeWidth(0.005f*(float)w);
        thinStrokePaint.setStrokeWidth((float)w*0.0025f);
        
        // The accent colour is read from resources at each construction, so the app context must
        // exist before the first gauge is built.
        fillPaint.setColor(AppBase.getAppContext().getResources().getColor(ColorIds.accent));
    }
}
