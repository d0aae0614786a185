/*
 * Two-step calibration view fed by sensor readings. Step 1 needs x at 9 or more and tracks x; step
 * 2 needs both x and y within ±1 and tracks y. While the value is in range, a tap starts a hold,
 * and each following reading within tolerance of the previous one advances a counter. Once the
 * counter passes 200 the reading is stored as an offset. A jump, an out-of-range reading, a touch
 * during the hold or pausing the screen resets it. onDraw shows the instructions, a target frame
 * that turns green and fills while holding, and an in-range hint.
 */
package com.valdatia.gservice.kalib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.prefs.Prefs;
import app.ui2.DialogUtils;
import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import com.valdatia.gservice.SensorListener;
import com.valdatia.ddbase.StringIds;

public class KalibView extends View implements SensorListener {

    private final Paint backgroundPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint hintPaint = new Paint();

    private final StaticLayout firstLayout;
    private final StaticLayout secondLayout;
    /**
     * -10 marks the idle state: reset restores it and onDraw tests for it. A hold raises it from
     * -10 to 201, so a step needs 211 stable readings after the tap.
     */
    private int holdCount = -10;
    /**
     * NaN means there is no reference reading yet, so the next reading only seeds it.
     */
    private double lastValue = Double.NaN;
    private boolean holding = false;
    private int step = 1; // 1-lgs, 2-cross
    /**
     * The largest change allowed between consecutive readings before the hold is cancelled.
     */
    private double tolerance = .05;
    private boolean inRange = false;

    private final int width = ScreenMetrics.getWidth();
    private final int height = ScreenMetrics.getHeight();
    /**
     * Spans 20–80% of the screen width and 63–68% of its height; on 1080×1920 that is left 216,
     * top 1209, right 864, bottom 1305.
     */
    private final Rect targetRect = new Rect((int) (width * .2f),
            (int) (height * .63f), (int) (width * .8f),
            (int) (height * .68f));

    private final String startText;
    private final String holdText;
    private final String releaseText;
    private final String okText;
    private final String notOkText;
    private final String tooFarText;

    public KalibView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backgroundPaint.setColor(Color.BLACK);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);

        textPaint.setTextSize(height * .04f);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(3, 0, 0, Color.BLACK);
        textPaint.setTypeface(ViewUtils.getDefaultTypeface());

        hintPaint.setTextSize(height * 0.05f);
        hintPaint.setColor(Color.LTGRAY);
        hintPaint.setTypeface(ViewUtils.getDefaultTypeface());

        // Both instruction layouts wrap at 85% of the screen width, using the hint paint's text
        // size and colour.
        TextPaint textPaintInternal = new TextPaint(hintPaint);
        firstLayout = new StaticLayout(context.getString(StringIds.firstInstructions), textPaintInternal,
                (int) (width * 0.85f), Layout.Alignment.ALIGN_NORMAL,
                1.0f, 1.0f, false);
        secondLayout = new StaticLayout(context.getString(StringIds.secondInstructions), textPaintInternal,
                (int) (width * 0.85f), Layout.Alignment.ALIGN_NORMAL,
                1.0f, 1.0f, false);

        holdText = context.getString(StringIds.holdText);
        startText = context.getString(StringIds.startText);
        releaseText = context.getString(StringIds.releaseText);
        okText = context.getString(StringIds.okText);
        notOkText = context.getString(StringIds.notOkText);
        tooFarText = context.getString(StringIds.tooFarText);
    }

    private void finishStep(double value) {
        // holding is cleared first so that the reset below does not show the release message on
        // success.
        holding = false;
        reset();

        if (step == 1) {
            // Stores gravity minus the held reading: a held x of 9.9 gives 9.80665 − 9.9 ≈ −0.093.
            Prefs.GservicePrefs.calibLong.set(-((float) value - SensorManager.GRAVITY_EARTH));
            DialogUtils.showMessage(getContext(), getContext().getString(StringIds.firstDone));
            step = 2;
            tolerance = .05;
        } else if (step == 2) {
            // Stores the held y negated, so a reading of 0.3 becomes −0.3, and then closes the
            // activity.
            Prefs.GservicePrefs.calibCross.set(-(float) value);
            DialogUtils.showMessage(getContext(), getContext().getString(StringIds.secondDone));
            ((Activity) getContext()).finish();
        }
    }

    private void updateStability(double value) {
        if (Double.isNaN(lastValue)) {
            lastValue = value;
            return;
        }
        // A jump above tolerance cancels the hold and clears the reference, so the next reading
        // only seeds a new one.
        if (Math.abs(value - lastValue) > tolerance) {
            reset();
            return;
        }

        // lastValue follows each accepted reading, so a slow drift in steps smaller than the
        // tolerance never breaks the hold.
        lastValue = value;

        // Stable readings before the tap only refresh lastValue; counting starts once holding is
        // set.
        if (holding) {
            holdCount++;
            if (holdCount > 200) {
                finishStep(value);
            }
        }
    }

    public void reset() {
        // The release message appears only when a hold was actually running.
        if (holding)
            DialogUtils.showMessage(getContext(), releaseText);
        holding = false;
        lastValue = Double.NaN;
        holdCount = -10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(width * .1f, height * .05f);
        StaticLayout layout = (step == 1 ? firstLayout : secondLayout);
        layout.draw(canvas);
        canvas.restore();

        final String text;
        // Idle state shows a red frame with the start text. The frame turns green only once the
        // first counted reading moves holdCount off -10, not at the tap itself.
        if (holdCount == -10) {
            strokePaint.setColor(0xFFFF2020);
            canvas.drawRect(targetRect, strokePaint);
            textPaint.setColor(0xFFFF2020);
            canvas.drawText(startText, targetRect.centerX(), targetRect.bottom - textPaint.descent(), textPaint);
            if (inRange) {
                textPaint.setColor(0xFF20FF20);
                text = okText;
            } else {
                textPaint.setColor(0xFFFF2020);
                text = notOkText;
            }
        } else {
            // draw green rectangle;
            strokePaint.setColor(0xFF20FF20);
            canvas.drawRect(targetRect, strokePaint);
            textPaint.setColor(0xFF20FF20);

            if (holdCount > 0)
                canvas.drawRect(targetRect.left, targetRect.top, targetRect.left + targetRect.width() * ((float) holdCount / 200f), targetRect.bottom, textPaint);

            canvas.drawText(holdText, targetRect.centerX(), targetRect.bottom - textPaint.descent(), textPaint);
            if (inRange) {
                textPaint.setColor(0xFF20FF20);
                text = okText;
            } else {
                textPaint.setColor(0xFFFF2020);
                text = notOkText;
            }
        }

        // ascent is negative, so the ok or not-ok text sits just above the frame, while the start
        // or hold text sits inside its bottom edge.
        canvas.drawText(text, targetRect.centerX(), targetRect.top + textPaint.ascent(), textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (holding) {
                // Returning false on ACTION_DOWN stops the rest of this gesture from being
                // delivered, so the same tap cannot restart the hold on its ACTION_UP.
                reset();
                return false;
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The hold starts when the finger is lifted, and only while the current reading is in
            // range.
            if (inRange)
                holding = true;
            else
                DialogUtils.showMessage(getContext(), tooFarText);

        }

        invalidate();
        return true;

    }

    @Override
    public void onSensorValue(double x, double y) {
        // update stability
        if (step == 1) {
            // Step 1 accepts x of 9 or more, and any lower reading cancels a running hold.
            if (x < 9) {
                inRange = false;
                if (holding) {
                    reset();
                }
            } else {
                inRange = true;
                updateStability(x);
            }
        } else if (step == 2) {
            // Step 2 needs both axes within ±1, and y is the value that must stay steady.
            if (Math.abs(x) > 1.0 || Math.abs(y) > 1.0) {
                inRange = false;
                if (holding) {
                    reset();
                }
            } else {
                inRange = true;
                updateStability(y);
            }
        }
        invalidate();
    }
}
