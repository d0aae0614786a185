package com.valdatia.trackdrive.ui.cells;

import android.graphics.Canvas;
import android.graphics.Rect;
import app.lifecycle.AppBase;
import app.ui2.Analytics;
import app.ui2.DialogUtils;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

/**
 * Base class for all info display cells.
 */
public abstract class BaseCell extends TouchOverlay2 {

    /**
     * Replaced by layout(); until then this empty rect makes the cell draw nothing visible and
     * accept no touch.
     */
    private Rect bounds = new Rect();
    TrackSession data;
    TrackCursor settings;
    private float centerX;
    private float valueY;
    private float labelY;
    /**
     * The text to copy to the clipboard.
     */
    private String copyText = "";
    /**
     * Flag for determining if the touch event was received by this cell.
     */
    private boolean pressed = false;
    /**
     * When set, the cell shows "0" and a tap copies {@link #copyText} instead of calling {@link #onPress()}.
     */
    private boolean copyOnTap = false;

    public BaseCell(TrackSession data, TrackCursor settings) {
        this.data = data;
        this.settings = settings;
    }

    /**
     * @return Label for the top of the cell.
     */
    public abstract String getLabel();

    /**
     * @return Value text shown below the label.
     */
    public abstract String getValue();

    /**
     * Action to take when the cell is tapped.
     */
    public abstract void onPress();

    /**
     * Sets the bounds on the cell and updates the position of the centered text.
     *
     * @param bounds the bounds to set on the cell
     */
    public void layout(Rect bounds) {
        this.bounds = bounds;

        this.centerX = bounds.centerX();
        // Both baselines are fractions of bounds.bottom, not of the height below bounds.top;
        // CellGroup always uses top 0, so they match. Example: bottom 150 gives valueY 127 and
        // labelY 45.
        this.valueY = (int) (bounds.bottom * 0.85f);
        this.labelY = (int) (bounds.bottom * 0.30f);
    }

    @Override
    public void draw(Canvas c) {
        c.drawRect(bounds, DisplayStyles.backgroundPaint);
        // The side borders start at y 0 rather than bounds.top.
        c.drawLine(bounds.left, 0, bounds.left, bounds.bottom, DisplayStyles.grayTextPaint);
        c.drawLine(bounds.right, 0, bounds.right, bounds.bottom, DisplayStyles.grayTextPaint);
        if (copyOnTap)
            c.drawText("0", centerX, valueY, DisplayStyles.bigTextPaint);
        else
            c.drawText(getValue(), centerX, valueY, DisplayStyles.bigTextPaint);
        c.drawText(getLabel(), centerX, labelY, DisplayStyles.grayTextPaint);
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        // A down inside the bounds only arms the cell; the action waits for the matching up.
        if (bounds.contains(x, y)) {
            pressed = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        // An up without an armed down is ignored and returns false, so each tap fires its action
        // once.
        if (pressed) {
            if (copyOnTap)
                DialogUtils.copyToClipboard(AppBase.getAppContext(), copyText);
            else onPress();
            pressed = false;
            Analytics.playClick();
            return true;
        }
        return false;
    }

    @Override
    public void onTouchMove(int x, int y) {
        // Leaving the bounds disarms the cell for good; moving back in does not re-arm it before
        // the up.
        if (pressed && !bounds.contains(x, y))
            // If the x, y coordinates are outside of the cell, the cell
            // no longer was the target of the touch event. Return to default state.
            pressed = false;
    }
}
