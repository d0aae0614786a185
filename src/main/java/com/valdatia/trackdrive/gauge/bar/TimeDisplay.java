/*
 * Keeps preformatted text for the time and the distance. update rebuilds both from elapsed
 * milliseconds and metres, and draw only paints three left-aligned lines at fixed fractions of the
 * height. Until the first update, the time shows "0:00" and the distance line is empty.
 */
package com.valdatia.trackdrive.gauge.bar;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.lifecycle.AppBase;

/**
 * Top left of the replay dashboard: time since the start of the track, the distance driven so
 * far and the car's name.
 */
final class TimeDisplay extends GaugeStyle {
    private final String carName;
    private final Paint timePaint, infoPaint;
    private final float x, timeY, distanceY, nameY;
    private String timeText = "0:00", distanceText = "";

    TimeDisplay(int w, int h, String carName) {
        super(w, h);
        // Line breaks in the name would be drawn as boxes.
        this.carName = carName != null ? carName.replace("\n", " ") : "";
        timePaint = new Paint(bigTextPaint);
        timePaint.setTextAlign(Paint.Align.LEFT);
        infoPaint = new Paint(mediumTextPaint);
        infoPaint.setTextAlign(Paint.Align.LEFT);
        x = 0.02f * w;
        timeY = 0.1f * h;
        distanceY = 0.16f * h;
        nameY = 0.21f * h;
    }

    /**
     * @param elapsedMs time since the first sample
     * @param distance  metres driven since the first sample
     */
    void update(long elapsedMs, int distance) {
        // 3725000 ms gives 3725 s, 62 min and 1 h, so "1:02:05"; 125000 ms has no hours and gives
        // "2:05".
        long seconds = elapsedMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        if (hours > 0) timeText = String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
        else timeText = String.format("%d:%02d", minutes, seconds % 60);
        // Units are read from the preferences on every update, so a unit change shows with the
        // next call.
        distanceText = AppBase.getPrefs().distanceUnits.formatDistanceShort(distance) + " "
                + AppBase.getPrefs().distanceUnits.getDistanceAbbrev(distance);
    }

    public void draw(Canvas canvas) {
        canvas.drawText(timeText, x, timeY, timePaint);
        canvas.drawText(distanceText, x, distanceY, infoPaint);
        canvas.drawText(carName, x, nameY, infoPaint);
    }
}
