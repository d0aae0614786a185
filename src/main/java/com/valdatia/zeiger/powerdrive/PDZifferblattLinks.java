/*
 * Adds a press-to-reset button on top of the toggle dial drawn by ToggleDialView. The compute and
 * create overrides place the label, value, title, toggle and bitmaps at fixed fractions of the
 * draw rectangle. layoutFaces builds the button that drawOverlay and onTouchEvent use, so both
 * rely on layout having run. A release inside the button calls the listener set through
 * setOnMaxResetListener.
 */
package com.valdatia.zeiger.powerdrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.Analytics;

import com.valdatia.zeiger.zifferblatt.DialStyle;
import com.valdatia.zeiger.zifferblatt.PressButton;
import com.valdatia.zeiger.zifferblatt.ToggleDialView;

public class PDZifferblattLinks extends ToggleDialView {

    PressButton resetButton;

    View.OnClickListener maxResetListener;

    public PDZifferblattLinks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        super.drawOverlay(canvas);
        // The button is drawn after the inherited overlay, so it sits on top of it.
        resetButton.draw(canvas);
    }

    @Override
    protected Point computeLabelPoint(DialStyle style, Rect drawRect) {
        // The vertical position is (0.48 + rotation offset) × centerY. With centerY 200 and offset
        // 0, y is 96.
        return new Point(drawRect.centerX(), (int) (0.48f * (float) drawRect.centerY() + style.getRotationOffset() * drawRect.centerY()));
    }

    @Override
    protected Point computeValuePoint(DialStyle style, Rect drawRect) {
        // value near the bottom-right
        return new Point((int) (1.35f * drawRect.centerX()), (int) (1.475f * drawRect.centerY()));
    }

    @Override
    protected Bitmap createNeedleBitmap(DialStyle style, Rect drawRect) {
        // The needle bitmap is a square 93% as wide as the draw rectangle.
        return style.createLogoBitmap(getContext(), (int) (0.93 * drawRect.width()), (int) (0.93 * drawRect.width()));
    }

    @Override
    protected Bitmap createFaceBitmap(DialStyle style, Rect drawRect) {
        return style.createSubDialBitmap(getContext(), drawRect.width(), drawRect.width());
    }

    @Override
    protected void layoutFaces(DialStyle style, Rect drawRect) {
        super.layoutFaces(style, drawRect);

        int w = drawRect.width();
        Bitmap cb = style.createCenterBitmap(getContext(), w, w);
        Bitmap db = style.createDialBitmap(getContext(), w, w);
        // The button is rebuilt on each layout so its bitmaps and bounds match the current width.
        // With w = 400 its bounds are (100, 328, 300, 400), the bottom band of the dial.
        resetButton = new PressButton(db, cb, true, new Rect((int) (0.25 * w), (int) (0.82 * w), (int) (0.75 * w), w));
    }

    @Override
    protected Point computeTitlePoint(DialStyle style, Rect drawRect) {
        // Both coordinates scale with centerX. With centerX 200, the title sits at (146, 295)
        // after truncation.
        return new Point((int) (0.73f * drawRect.centerX()), (int) (1.475f * drawRect.centerX()));
    }

    @Override
    protected Rect computeToggleBounds(DialStyle style, Rect drawRect) {
        // toggle button near the bottom-center
        int width = drawRect.width();
        // With a width of 400, the bounds are (116, 252, 280, 308).
        return new Rect((int) (0.29 * width), (int) (0.63 * width), (int) (0.7 * width), (int) (0.77 * width));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On press event return true i.e. event consumed
        int x = (int) event.getX(), y = (int) event.getY();
        // Any event the button claims is consumed, so touches on it never reach the toggle
        // handling in the superclass.
        if (resetButton.updatePressed(x, y)) {
            int action = event.getActionMasked();

            // The reset runs only on release, and it calls maxResetListener, which must already be
            // set.
            if (action == MotionEvent.ACTION_UP) {
                Analytics.trackClick();
                resetButton.release();
                maxResetListener.onClick(this);
            }
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Listener for when the user clicks the max-reset button.
     *
     * @param listener the listener to attach
     */
    public void setOnMaxResetListener(View.OnClickListener listener) {
        maxResetListener = listener;
    }

}
