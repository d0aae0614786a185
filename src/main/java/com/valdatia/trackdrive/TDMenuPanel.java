/*
 * Draws three icon buttons with text labels in a row and reports a completed tap to a MenuListener
 * with the button id 0, 1 or 2. Each touch goes to the buttons in order until one consumes it, and
 * each MenuButton tracks its own pressed state to choose between a normal and a pressed-colour
 * text layout. updateStatusText adds to the middle label a count estimated from free storage and
 * the video resolution setting, and rebuilds that label each time it runs.
 */
package com.valdatia.trackdrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;

import app.lifecycle.StorageManager;
import app.prefs.Prefs;

import graphics.bitmap.BitmapCache;

/**
 * Button Panel
 */

public class TDMenuPanel extends View {

    final Paint blackPaint = new Paint();
    final Paint textPaint = new Paint();
    MenuListener listener;
    /**
     * Suffix of the middle label; starts empty and is replaced by updateStatusText.
     */
    String statusText = "";
    String unitText;
    /**
     * Index equals button id: 0 left, 1 middle, 2 right.
     */
    MenuButton[] buttons = new MenuButton[3];

    public TDMenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);

        unitText = context.getString(StringRes.recordUnit);

        // The width is split into nine columns of one ninth each; buttons occupy columns 1, 4 and
        // 7. With width 1080 and height 720: hSpace 120, iconSize 180, iconY 129, textY 489, so
        // the buttons span x 120 to 240, 480 to 600 and 840 to 960.
        int iconSize = (int) (0.25f * ScreenMetrics.getScreenHeight());
        int iconY = (int) (0.18f * ScreenMetrics.getScreenHeight());
        int textY = iconY + iconSize + iconSize;
        int hSpace = (int) (ScreenMetrics.getScreenWidth() * 0.11111111f);

        blackPaint.setColor(0xFF000000);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ViewUtils.scale(0.0423f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(ViewUtils.getTypeface());


        buttons[0] = new MenuButton(0, new Rect(1 * hSpace, iconY, 2 * hSpace, textY), DrawableIds.menuLeftIcon, iconSize, context.getString(StringRes.menuLeftLabel));
        buttons[1] = new MenuButton(1, new Rect(4 * hSpace, iconY, 5 * hSpace, textY), DrawableIds.menuVideoIcon, iconSize, context.getString(StringRes.menuVideoLabel) + statusText);
        // Must follow the construction of buttons[1], which it rebuilds; buttons[2] is not
        // touched, so it may come afterwards.
        updateStatusText();
        buttons[2] = new MenuButton(2, new Rect(7 * hSpace, iconY, 8 * hSpace, textY), DrawableIds.menuRightIcon, iconSize, context.getString(StringRes.menuRightLabel));
    }


    public void updateStatusText() {
        String micro = statusText;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The driveSaveSdcard preference picks which free-space figure is used.
            long b = Prefs.GeneralPrefs.driveSaveSdcard.get() ?
                    StorageManager.getDriveFreeSpace()
                    : StorageManager.getSdFreeSpace();

            b -= 200; // Eine gewisse Reserve lassen
            // After the reserve of 200 the figure is capped at 4000; at 200 or below the label
            // shows 0.
            if (b > 4000) b = 4000;

            if (b <= 0) micro = "\n0 " + unitText;
            else {
                String res = Prefs.TdPrefs.videoRes.get();

                // The divisor depends on the resolution setting, with the count rounded to whole
                // numbers: a free figure of 2600 becomes 2400, giving 24 for high, 40 for med and
                // 120 for low. If none matches, the previous text is kept.
                if (res.contains("high")) micro = String.format("\n %.0f %s", b / 100f, unitText);
                else if (res.contains("med")) micro = String.format("\n %.0f %s", b / 60f, unitText);
                else if (res.contains("low")) micro = String.format("\n %.0f %s", b / 20f, unitText);
            }
        } else micro = " ";
        // The leading newline in the formatted text puts the count on a second line below the
        // label.
        statusText = micro;

        buttons[1].buildLayouts(getContext().getString(StringRes.menuVideoLabel) + statusText);
        invalidate();
    }


    public void release() {
        setBackgroundResource(0);
        // Drops each button's icon reference and the listener; the view should not be drawn or
        // touched afterwards.
        for (MenuButton button : buttons) button.recycle();
        listener = null;
    }


    public void setListener(MenuListener listener) {
        this.listener = listener;
    }


    @Override
    public void onDraw(final Canvas canvas) {
        for (MenuButton button : buttons) button.draw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops at the first button that consumes the event; invalidate runs in both cases so the
        // pressed colour is redrawn.
        for (MenuButton button : buttons) if (button.onTouch(event)) {
            invalidate();
            return true;
        }
        invalidate();
        // Returning false for a down outside all buttons means the view gets no further events
        // from that gesture.
        return false;
    }

    public interface MenuListener {
        void onMenuButton(int id);
    }

    public class MenuButton {
        private final int textY;
        private final int id;
        private final int textWidth;
        private final int iconX;
        private final Rect bounds;
        private Bitmap icon;
        private StaticLayout normalLayout, pressedLayout;
        private boolean pressed = false;

        public MenuButton(int id, Rect r, int iconResource, int iconSize, CharSequence text) {
            bounds = r;
            this.id = id;

            // The icon is loaded from BitmapCache scaled to iconSize square.
            icon = BitmapCache.getBitmap(getResources(), iconResource, iconSize, iconSize, true);

            // Text starts right below the icon; its layout width is 1.2 times the icon size.
            textY = r.top + iconSize;
            textWidth = iconSize;

            buildLayouts(text);

            // Computed after loading so the actual bitmap width centres the icon in the bounds.
            iconX = r.centerX() - icon.getWidth() / 2;
        }

        public void draw(Canvas canvas) {
            canvas.drawBitmap(icon, iconX, bounds.top, null);

            canvas.save();
            // The layout is drawn from the button's horizontal centre; the copied text paint is
            // centre-aligned.
            canvas.translate(bounds.centerX(), textY);

            StaticLayout layout = pressed ? pressedLayout : normalLayout;
            layout.draw(canvas);

            canvas.restore();
        }


        public boolean onTouch(MotionEvent event) {

            final int eventX, eventY, action;

            eventX = (int) event.getX();
            eventY = (int) event.getY();
            action = event.getActionMasked();

            //	wenn reingeklickt wurde " Button Down"
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A down inside the bounds arms the button.
                    if (bounds.contains(eventX, eventY)) {
                        pressed = true;
                        return true;
                    }
                    pressed = false;
                    return false;

                //	Wenn der Button losgelassen wurde " Button Up"
                case MotionEvent.ACTION_UP:
                    // Fires only if the button is still armed; the up position itself is not
                    // checked, since a move outside the bounds has already cleared pressed.
                    if (pressed) {
                        listener.onMenuButton(id);
                        pressed = false;
                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_MOVE:
                    // Dragging out of the bounds disarms the button; moving back in arms it again.
                    if (bounds.contains(eventX, eventY)) {
                        pressed = true;
                        return true;
                    }
                    pressed = false;
                    return false;
            }
            // Other actions, e.g. cancel, leave pressed as it is.
            return false;
        }


        public void recycle() {
            // Only clears the field; the Bitmap object itself is not recycled.
            if (icon != null) icon = null;
        }


        /**
         * Builds two layouts of the same text and width, the pressed one in the pressedText
         * colour; called again by updateStatusText to replace the middle label.
         */
        public void buildLayouts(CharSequence text) {
            TextPaint pressedTextPaint, normalTextPaint;

            normalTextPaint = new TextPaint(textPaint);
            normalLayout = new StaticLayout(text, normalTextPaint, (int) (1.2f * textWidth), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

            Paint ttt = new Paint(textPaint);
            ttt.setColor(getResources().getColor(ColorIds.pressedText));
            pressedTextPaint = new TextPaint(ttt);

            pressedLayout = new StaticLayout(text, pressedTextPaint, (int) (1.2f * textWidth), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
        }
    }

}
