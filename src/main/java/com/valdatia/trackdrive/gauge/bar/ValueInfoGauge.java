/*
 * Shows the current speed as a large number with its unit symbol. For a few seconds after
 * showInfo, it instead shows a peak marker's value, description and label in the accent colour.
 * showInfo sets the texts and full alpha and queues a message after 4000 ms. The handler then
 * lowers the alpha by 50 every 100 ms until it reaches zero, clears the texts and switches back to
 * speed. setValue only stores the speed, and the speed unit preference formats it at draw time.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import app.lifecycle.AppBase;

import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.map.peaks.PeakMarker;

public class ValueInfoGauge extends GaugeStyle {
    private float value;
    private final float bigTextSize;
    private final float smallTextSize;
    boolean infoVisible=false;
    private final Paint valuePaint;
    final Paint infoPaint;
    private final Point anchor;
    int fadeAlpha=0;
    String valueText="",detailText="",footerText="";

    public ValueInfoGauge(int w, int h){
        super(w, h);//width, height
        infoPaint=new Paint(bigTextPaint);
        infoPaint.setColor(AppBase.getAppContext().getResources().getColor(ColorIds.accent));

        valuePaint=new Paint(bigTextPaint);
        // Black glow behind the speed text so it stays readable over any background.
        valuePaint.setShadowLayer(5f, 0, 0, Color.BLACK);

        bigTextSize=0.15f*height;
        smallTextSize=0.05f*height;
        // The big text ends just left of x = 55% of the width, at y = 30.5% of the height, and the
        // unit or detail text starts at that x.
        anchor=new Point((int)(0.55f*width),(int) (0.305f*height));

    }

    public void draw(Canvas canvas) {
        if(infoVisible) {
            infoPaint.setTextAlign(Paint.Align.RIGHT);
            //draw the 'big' text right aligned, ending left of anchor.x
            infoPaint.setTextSize(bigTextSize);
            canvas.drawText(valueText, anchor.x-padding, anchor.y,infoPaint);
        } else {
            valuePaint.setTextAlign(Paint.Align.RIGHT);
            //draw the 'big' text right aligned, ending left of anchor.x
            valuePaint.setTextSize(bigTextSize);
            String s = AppBase.getPrefs().speedUnit.format(value);
            canvas.drawText(s, anchor.x-padding, anchor.y, valuePaint);
        }
        //draw the 'small' extra info
        if(infoVisible) {
            infoPaint.setTextAlign(Paint.Align.LEFT);
            infoPaint.setTextSize(smallTextSize);
            canvas.drawText(detailText, anchor.x, anchor.y,infoPaint);
            //draw a small label centered above the value
            infoPaint.setTextAlign(Paint.Align.CENTER);
            infoPaint.setTextSize(smallTextSize);
            // The label baseline sits one big text size above the value baseline, centred on
            // centerX.
            canvas.drawText(footerText, centerX, anchor.y-bigTextSize,infoPaint);
        } else {
            valuePaint.setTextAlign(Paint.Align.LEFT);
            valuePaint.setTextSize(smallTextSize);
            canvas.drawText(AppBase.getPrefs().speedUnit.getSymbol(), anchor.x, anchor.y, valuePaint);
        }
    }

    Handler fadeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(infoPaint==null){
                return;
            }
            // The shadow set in showInfo is removed at the first fade step.
            infoPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            // Starting from 250, the steps go 200, 150, 100, 50 and then 0, which ends the fade,
            // so the info disappears about 4400 ms after showInfo.
            if(fadeAlpha>0){
                fadeAlpha-=50;
                if(fadeAlpha<=0){
                    //done fading
                    infoVisible=false;
                    infoPaint.setAlpha(0);
                    valueText="";detailText="";footerText="";
                } else {
                    //continue fading
                    infoPaint.setAlpha(fadeAlpha);
                    sendEmptyMessageDelayed(0, 100);
                }
            }
        }
    };


    void showInfo(PeakMarker marker) {
        // Cancels any pending hold or fade step, so a second marker restarts the full 4000 ms
        // hold.
        fadeHandler.removeMessages(0);
        infoPaint.setShadowLayer(3f, 0, 0, Color.BLACK);
        fadeAlpha=250;infoPaint.setAlpha(250);
        infoVisible=true;
        valueText = marker.getValueText();
        detailText = marker.getDescription();
        footerText = marker.getLabel();
        fadeHandler.sendEmptyMessageDelayed(0, 4000);
    }
    /**
     * Sets the displayed value
     */
    public void setValue(float value) {
        this.value = value;
    }
}
