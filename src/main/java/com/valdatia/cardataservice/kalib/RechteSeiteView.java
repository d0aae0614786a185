/*
 * Custom view that draws a scaled circular background with the corrected average consumption in
 * large text and the unit caption below it. setSize must be called before anything useful is
 * drawn: it creates the bitmap and both paints, and while the bitmap is null only black is
 * painted. The displayed value is the global consumption divided by the correction factor stored
 * at construction, multiplied by the factor passed to setScale. recycleBitmap releases the bitmap
 * when the owner is destroyed.
 */
package com.valdatia.cardataservice.kalib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.valdatia.cardataservice.DrawableRes;
import com.valdatia.commons.main.AppHelper;

/** zeigt den korrigierten Durchschnittsverbrauch an */
public class RechteSeiteView extends View {

    /** Kreis für Hintergrundbild */
    Bitmap background = null;

    /** Zentrum des Views */
    Point center = null;
    /** Darstellungswert */
    float scale = 1.0f;
    /** gespeicherter Korrekturfaktor der Fahrzeugdaten */
    float consumption = 1.0f;
    /** Anzeigeunit */
    String caption = "\u00d8 " + AppHelper.settings.units.getConsumptionUnit();

    /** Darstellung des Unit-Feldes */
    Paint textPaint;

    /** Darstellung des größten Textes (Wert) */
    Paint bigTextPaint;

    /**
     * defStyle is ignored; construction goes through the two-argument constructor.
     */
    public RechteSeiteView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public RechteSeiteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stored factor is read once, so later changes to the car data do not affect this
        // view.
        consumption = AppHelper.getMain().getCarData().getKorrekturFaktor();
    }

    public final void setSize(int maxlength) {
        Bitmap _background = BitmapFactory.decodeResource(this.getResources(), DrawableRes.start_blau, null);
        // Scales the image to a square 0.6 times the reference length; for example, 1920 px gives
        // 1152 × 1152.
        background = Bitmap.createScaledBitmap(_background, (int) (maxlength * 0.6), (int) (maxlength * 0.6), true);

        textPaint = new Paint();
        textPaint.setColor(Color.LTGRAY);
        textPaint.setAntiAlias(true);
        // Both font sizes scale with the reference length: the caption uses 6 % and the value uses
        // 20 %, which is 115 px and 384 px at 1920.
        textPaint.setTextSize(maxlength * 0.06f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The copy inherits anti-aliasing and centre alignment; only its size and colour are
        // changed.
        bigTextPaint = new Paint(textPaint);
        bigTextPaint.setTextSize(maxlength * 0.2f);
        bigTextPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The centre is fixed on the first draw and not recomputed if the view is resized later.
        if (center == null) {
            center = new Point(getWidth() / 2, getHeight() / 2);
        }

        canvas.drawColor(Color.BLACK);

        if (background != null) {
            canvas.drawBitmap(background,
                    (center.x - background.getWidth() / (float) 2),
                    (center.y - background.getHeight() / (float) 2),
                    null);

            double aktVerbrauch = AppHelper.consumptionL100;
            double aktKraftstoffmenge = AppHelper.consumptionMpg;

            // For example, 8.8 l/100 km with a stored factor of 1.1 and a wheel factor of 1.0
            // displays 8.0; with a wheel factor of 1.2 it displays 9.6.
            float l100 = (float) (aktVerbrauch / consumption);
            l100 = l100 * scale;

            float mpg = (float) ((aktKraftstoffmenge) / consumption);
            mpg = mpg * scale;

            // Both the l/100 km value and the mpg value are passed; the unit settings format the
            // one that is shown.
            canvas.drawText(AppHelper.settings.units.formatConsumption(mpg, l100), center.x, center.y, bigTextPaint);
            canvas.drawText(caption,
                    center.x,
                    center.y + 2 * textPaint.getTextSize(),
                    textPaint);
        }
    }

    protected final void setScale(float korrektur) {
        this.scale = korrektur;
    }

    protected final void recycleBitmap() {
        // Clearing the reference makes onDraw skip all drawing from now on.
        background.recycle();
        background = null;
    }
}
