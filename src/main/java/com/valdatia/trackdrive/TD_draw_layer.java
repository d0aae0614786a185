/*
 * Forwards drawing and touches to whichever ViewMode is active, and keeps clipBounds sized to the
 * view. With no active mode it draws nothing extra and leaves touches to the default View
 * handling.
 */
package com.valdatia.trackdrive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valdatia.trackdrive.mapmode.ViewMode;

public class TD_draw_layer extends View {

    /**
     * Set in onLayout to the view's own size, origin at 0,0.
     */
    Rect clipBounds;   // Nach der Windowgröße
    private ViewMode activeMode;

    public TD_draw_layer(Context context, AttributeSet attrs) {
        super(context, attrs);
        activeMode = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activeMode != null) activeMode.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reuses the same Rect after the first layout, so anyone holding it sees the new size;
        // layout 0,100,1080,1900 gives 0,0,1080,1800.
        if (clipBounds != null) clipBounds.set(0, 0, right - left, bottom - top);
        else clipBounds = new Rect(0, 0, right - left, bottom - top);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Redraws on every touch, whether or not the mode handles it.
        invalidate();

        if (activeMode != null && activeMode.dispatchTouch(event)) return true;

        return super.onTouchEvent(event);
    }

    public void setActiveMode(ViewMode mode) {
        // Null detaches the mode; there is no invalidate here, so the change shows on the next
        // draw.
        activeMode = mode;
    }
}
