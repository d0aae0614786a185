/*
 * Draws its icon and label itself, sizing both from the view's height each time onDraw runs. The
 * label colour is chosen in onDraw from isPressed, and drawableStateChanged forces a redraw, so
 * the highlight follows the finger without any stored state.
 */
package com.valdatia.basic.views.auswahl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.ui2.Analytics;
import app.ui2.ViewUtils;

/**
 * One tile of an AuswahlPanel: an icon with its label underneath. A tap plays the click sound
 * and runs the listener; while pressed the label turns orange.
 */
public class PanelItem extends View
{
    private static final int LABEL_COLOR = Color.WHITE;
    private static final int PRESSED_COLOR = Color.rgb(255, 150, 23);

    private final Drawable icon;
    private final String label;
    private final Paint labelPaint = new Paint();

    public PanelItem(Context context, int drawableId, String label, final OnClickListener listener)
    {
        super(context);
        this.icon = context.getResources().getDrawable(drawableId);
        this.label = label;

        labelPaint.setColor(LABEL_COLOR);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // The typeface is applied only when ViewUtils returns one; otherwise the Paint default
        // stays.
        Typeface typeface = ViewUtils.getDefaultTypeface();
        if (typeface != null)
            labelPaint.setTypeface(typeface);

        setClickable(true);
        setFocusable(true);
        setContentDescription(label);
        // The wrapper plays the click sound even when listener is null, then passes the tapped
        // view on.
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.playClick();
                if (listener != null)
                    listener.onClick(v);
            }
        });
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Without this invalidate, the pressed colour would not appear until something else redrew
        // the view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Nothing is drawn before layout, or when the padding leaves no room.
        if (w <= 0 || h <= 0)
            return;

        // label takes the lower part, the icon the square above it
        float textSize = h * 0.13f;
        labelPaint.setTextSize(textSize);
        // Example for a 150 by 200 inner area: textSize is 26 and iconSize is min(135, 153.2) =
        // 135. The icon top offset is (200 - 135 - 41.6) / 2 = 11, and the label baseline is 11 +
        // 135 + 33.8 = 179.8 below the top padding.
        int iconSize = (int) Math.min(w * 0.9f, h - textSize * 1.8f);
        int cx = getPaddingLeft() + w / 2;
        int iconTop = getPaddingTop() + (int) ((h - iconSize - textSize * 1.6f) / 2);

        // A very small tile can round iconSize down to 0; then only the label is drawn.
        if (icon != null && iconSize > 0)
        {
            icon.setBounds(cx - iconSize / 2, iconTop, cx + iconSize / 2, iconTop + iconSize);
            icon.draw(canvas);
        }

        if (label != null)
        {
            labelPaint.setColor(isPressed() ? PRESSED_COLOR : LABEL_COLOR);
            canvas.drawText(label, cx, iconTop + iconSize + textSize * 1.3f, labelPaint);
        }
    }
}
