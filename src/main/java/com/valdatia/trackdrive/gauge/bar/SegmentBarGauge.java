/*
 * Draws a value as a row of small segments in the right part of the gauge band. Segments are green
 * for positive values and red for zero or negative ones, and the value and unit are formatted
 * through the acceleration unit preference. setValue only stores the value, draw reads it, and
 * getBounds exposes the background box that the panel uses for hit testing. The segment rectangles
 * are computed once in the constructor.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import app.lifecycle.AppBase;

public class SegmentBarGauge extends GaugeStyle {
    private final Rect bounds;
    private final Rect[] segments;
    /** area covered by the segments */
    private final Rect barArea;
    /** width of the bar area, used to position the text */
    private final int barWidth;
    
    private final int segmentCount;
    private final Paint positivePaint, negativePaint, idlePaint;
    private final Paint labelPaint;
    private final Paint rightLabelPaint;
    private final Paint centerLabelPaint;

    float value;

    public SegmentBarGauge(int w, int h){
        super(w, h);
        // Same box as the digit gauge, from 21% of the width right of centre to the right edge.
        bounds = new Rect((int)(centerX + 0.21f*width), topY, width, bottomY);
        // The bar area fills the lower half of the box, inset by a tenth of the box height at top
        // and bottom.
        barArea = new Rect((int)(centerX + 0.22f*width), bounds.centerY() +  bounds.height()/10, (int)(0.99f*width), bounds.bottom - bounds.height()/10);
        barWidth = barArea.width();
        //setup paint to display positive/negative value
        labelPaint = new Paint(bigTextPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        rightLabelPaint = new Paint(smallTextPaint);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        centerLabelPaint = new Paint(smallTextPaint);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);

        positivePaint = new Paint();
        //green
        positivePaint.setShader(new LinearGradient(barArea.left, barArea.top, barArea.left, barArea.bottom, 0xff87a400,0xff263a00, Shader.TileMode.CLAMP));
        //red
        negativePaint = new Paint();
        negativePaint.setShader(new LinearGradient(barArea.left, barArea.top, barArea.left, barArea.bottom, 0xffcd0000,0xff5b0000, Shader.TileMode.CLAMP));
        //grey for inactive segments
        idlePaint = new Paint();
        idlePaint.setStyle(Paint.Style.FILL);
        idlePaint.setShader(new LinearGradient(barArea.left, barArea.top, barArea.left, barArea.bottom, 0xffc0c0c0,0xff707070, Shader.TileMode.CLAMP));

        // A segment is 0.5% of the width plus a 0.25% gap, so w=1000 gives 5 px + 2 px, or 7 px
        // per step.
        int segmentWidth = (int) (0.005f*width);
        int segmentSpacing = (int) (0.0025f*width);
        int y1 = bounds.centerY() +  bounds.height()/10;
        int y2 = bounds.bottom - bounds.height()/10;
        // This local 27% width, not the barWidth field, decides how many segments fit.
        int barWidth = (int) (0.27f*width);

        //how many segments?
        int segementsWidth = segmentWidth+segmentSpacing;
        // For w=1000, 270 / 7 gives 38 segments; integer division drops the partial one.
        segmentCount = barWidth/segementsWidth;
        segments = new Rect[segmentCount];
        for(int i=0;i<segmentCount;i+=1){
            int offset = i*segementsWidth;
            int sX1=(int) (centerX + 0.22f*width) + offset;
            int sX2=sX1+segmentWidth;
            segments[i]  = new Rect(sX1,y1,sX2,y2);
        }
    }
    

    public void draw(Canvas canvas) {
        //background
        canvas.drawRect(bounds, shadowPaint);
        Paint seg;
        //see which range to use...
        float max;
        // Zero takes the negative branch, which lights no segments.
        if(value<=0){
            //negative value: range [-10..0]
            max=-10;seg = negativePaint;
        } else {
            //positive value: range [0..6]
            max=6;seg = positivePaint;
        }
        //number of active segments
        int activeSegments = (int) ((value/max)*segmentCount);
        // The active count is value/max times segmentCount, truncated. With 38 segments, a value
        // of 3 lights 19 green and -5 lights 19 red. Values beyond 6 or -10 give a count above
        // segmentCount, so every segment is lit.
        for(int i=0;i<segmentCount;i++) {
            if(i<activeSegments) {//=within range
                canvas.drawRect(segments[i],seg);
            } else {
                //inactive
                canvas.drawRect(segments[i],idlePaint);
            }
        }
        // The text is formatted through the acceleration unit preference on every draw.
        String s = AppBase.getPrefs().accelerationUnit.formatValue(value);
        // The x position uses the barWidth field (the bar area width). The left-aligned value
        // starts there, and the right-aligned unit ends two paddings to its left.
        canvas.drawText(s, bounds.left+0.50f*barWidth, bounds.centerY(), labelPaint);
        s = AppBase.getPrefs().accelerationUnit.getUnit();
        canvas.drawText(s, bounds.left+0.50f*barWidth -padding -padding, bounds.centerY(), rightLabelPaint);
    
    }

    public void setValue(float value) {
        this.value = value;
    }
    public Rect getBounds() {
        return bounds;
    }
}
