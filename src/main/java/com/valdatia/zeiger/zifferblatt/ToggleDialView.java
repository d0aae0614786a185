/*
 * Extends the gauge with a toggle area that flips the shared showAlternateText flag and a back
 * button that finishes the hosting Activity. layoutFaces builds the button and asks the subclass
 * for the toggle bounds and the title position, and drawOverlay paints the title in a colour that
 * shows the toggle state. Touches are tried against the toggle bounds, then the back button, then
 * the base class's central click area.
 */
package com.valdatia.zeiger.zifferblatt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import com.valdatia.zeiger.DrawableIds;
import com.valdatia.zeiger.StringIds;
import app.ui2.Analytics;
import graphics.bitmap.BitmapCache;

public abstract class ToggleDialView extends DialView {

    private String titleText;
    private Point titlePoint;
    private PressButton toggleButton;
    private Rect toggleBounds;

    public ToggleDialView(final Context c, final AttributeSet attrs) {
        super(c, attrs);
        titleText = c.getString(StringIds.toggleTitle);
    }

    protected abstract Point computeTitlePoint(final DialStyle style, final Rect dest);
    protected abstract Rect computeToggleBounds(final DialStyle style, final Rect dest);

    @Override
    protected void layoutFaces(final DialStyle style, final Rect dest) {
        final int size = dest.width();
        final Bitmap pressed = BitmapCache.getBitmap(getResources(), DrawableIds.backButtonPressed, size, size, true);
        final Bitmap normal  = BitmapCache.getBitmap(getResources(), DrawableIds.backButtonNormal, size, size, true);
        // The button bitmaps are scaled to the full square, while its hit area is the bottom-left
        // 17% corner; for a 600 px side that is (0,498)-(102,600).
        toggleButton = new PressButton(normal, pressed, false, new Rect(0, (int) (size * 0.83), (int) (size * 0.17), size));
        toggleBounds = computeToggleBounds(style, dest);
        titlePoint = computeTitlePoint(style, dest);
    }

    @Override
    protected void drawOverlay(final Canvas canvas) {
        // White while the alternate text is shown and dark grey otherwise, so the title reflects
        // the toggle state.
        altPaint.setColor(showAlternateText ? Color.WHITE : Color.DKGRAY);
        canvas.drawText(titleText, titlePoint.x, titlePoint.y, altPaint);
        toggleButton.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        // Schalter
        if (toggleBounds != null && toggleBounds.contains(x, y)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Analytics.trackClick();
                // The flag is static, so toggling it switches the text on every dial view at once.
                showAlternateText = !showAlternateText;
            }
            return true;
        }

        // Zurueckbutton
        if (toggleButton != null && toggleButton.updatePressed(x, y)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Analytics.trackClick();
                toggleButton.release();
                ((Activity) getContext()).finish();
            }
            return true;
        }

        // Touches outside both controls fall back to the central click area handled by DialView.
        return super.onTouchEvent(event);
    }
}
