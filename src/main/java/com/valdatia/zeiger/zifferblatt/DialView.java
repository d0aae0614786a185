/*
 * Draws a square gauge whose static face, label, value text, dial, rotating needle and subclass
 * overlay are redrawn every frame, with style-dependent layout and bitmaps left to subclasses
 * through the abstract hooks. onLayout fixes a square drawRect, and the first onDraw after that
 * runs initLayout, which sizes paints and calls updateBitmaps and rebuildNeedle. The skin
 * preference is watched only while attached, and a change swaps in a new DialStyle and rebuilds.
 * Detaching drops the bitmaps and needle and clears initialized, so the next draw lays everything
 * out again.
 */
package com.valdatia.zeiger.zifferblatt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.ui2.Analytics;
import app.ui2.ViewUtils;

public abstract class DialView extends View implements PrefEntry.PrefListener {

    // Darstellung

    protected GaugeModel data;
    protected Dial needle;
    Paint valuePaint = new Paint();
    Paint altPaint = new Paint();
    Paint unitPaint = new Paint();
    protected DialStyle style;
    OnClickListener clickListener;
    Bitmap dialBitmap, needleBitmap;
    private Point labelPoint, needlePoint, valuePoint;
    Rect bounds;
    protected Rect drawRect = null;
    protected boolean initialized = false;
    long lastUpdate = 0;
    String valueText = "0", altText = "0";
    /**
     * Static, so every DialView shares one toggle state, and each constructor call resets it to
     * false for all of them.
     */
    protected static boolean showAlternateText = false; // Alternativen Text darstellen

    public DialView(final Context c, final AttributeSet attrs) {
        super(c, attrs);

        showAlternateText = false;
        // drawRect is still null here, so setStyle only stores the style and the bitmaps are built
        // later in initLayout.
        setStyle(new DialStyle(Prefs.GeneralPrefs.skin.getValue()));

        // Fonts
        valuePaint.setTextAlign(Align.CENTER);
        valuePaint.setAntiAlias(true);
        valuePaint.setTypeface(ViewUtils.getDefaultTypeface());

        altPaint.setColor(Color.WHITE);
        altPaint.setTextAlign(Align.CENTER);
        altPaint.setAntiAlias(true);
        altPaint.setTypeface(ViewUtils.getDefaultTypeface());

        unitPaint.setColor(Color.WHITE);
        unitPaint.setAntiAlias(true);
        unitPaint.setTextAlign(Align.RIGHT);
        unitPaint.setTypeface(ViewUtils.getDefaultTypeface());
    }

    private void initLayout() {
        // Text sizes scale with the square's width, and bounds is its central 20%–80% area; for a
        // 500 px side that gives 25 px value text, 60 px unit text and a touch area of
        // (100,100)-(400,400).
        valuePaint.setTextSize(drawRect.width() * 0.05f);
        altPaint.setTextSize(drawRect.width() * 0.05f);
        unitPaint.setTextSize(drawRect.width() * 0.12f);
        bounds = new Rect((int)(drawRect.width() * 0.2), (int)(drawRect.width() * 0.2), (int)(drawRect.width() * 0.8), (int)(drawRect.width() * 0.8));
        updateBitmaps();
        rebuildNeedle();
        initialized = true;
    }

    private void updateBitmaps() {
        // throw null raises a NullPointerException, so callers must make sure both style and
        // drawRect are set before calling this.
        if ( style == null || drawRect == null ) throw null;
        // layoutFaces runs first so subclasses can prepare parts that createFaceBitmap and the
        // point computations may use.
        layoutFaces(style, drawRect);
        dialBitmap   = createFaceBitmap(style, drawRect);
        needleBitmap = createNeedleBitmap(style, drawRect);
        // Offsets the needle bitmap by half its size so that its centre sits on the drawRect
        // centre, which is also the rotation pivot in onDraw.
        needlePoint = new Point(drawRect.centerX() - needleBitmap.getWidth() / 2, drawRect.centerY() - needleBitmap.getHeight() / 2);
        labelPoint = computeLabelPoint(style, drawRect);
        valuePoint = computeValuePoint(style, drawRect);
        valuePaint.setColor(style.getTextColor());
    }

    protected abstract void drawOverlay(final Canvas canvas);
    protected abstract Point computeLabelPoint(final DialStyle style, final Rect rect);
    protected abstract Point computeValuePoint(final DialStyle style, final Rect rect);

    @Override
    public void onChanged(final PrefEntry entry) {
        if ( entry.equals(Prefs.GeneralPrefs.skin) )
            setStyle(new DialStyle(Prefs.GeneralPrefs.skin.getValue()));
    }

    /**
     * Prepares style-dependent parts for the given area.
     *
     * @param style Style.
     * @param dest Drawing area.
     */
    protected abstract void layoutFaces(final DialStyle style, final Rect dest);

    /**
     * Creates static part of scaled gauge.
     *
     * @param style Style.
     * @param dest Drawing area.
     * @return Face bitmap.
     */
    protected abstract Bitmap createFaceBitmap(final DialStyle style, final Rect dest);

    protected abstract Bitmap createNeedleBitmap(final DialStyle style, final Rect dest);

    // Recreates the dial for the current style, area and data
    protected void rebuildNeedle() {
        if ( style == null || drawRect == null ) return;
        needle = new Dial(getContext(), style, drawRect, data);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeListener in onDetachedFromWindow, so style changes are only received
        // while the view is attached.
        Prefs.GeneralPrefs.skin.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Prefs.GeneralPrefs.skin.removeListener(this);

        // A screen closed before its first draw has no needle yet.
        if (needle != null) needle.recycle();
        needle = null;
        dialBitmap = null;
        needleBitmap = null;
        initialized = false;
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
        if (drawRect == null || data == null ) return;
        // Layout is built lazily here because drawRect and data must both be present first.
        if ( !initialized ) initLayout();

        // Ziffernblatt
        canvas.drawBitmap(dialBitmap, 0, 0, null);

        // Ausgabe der Beschriftung
        canvas.drawText(data.getTitle(), labelPoint.x, labelPoint.y, valuePaint);

        // Ausgabe des Wertes, hoechstens alle 100 ms aktualisiert
        if ((System.currentTimeMillis() - lastUpdate) > 100) {
            lastUpdate = System.currentTimeMillis();
            valueText = data.getUnit();
            altText = data.getCaption();
        }
        // showAlternateText chooses which of the two cached strings is drawn.
        canvas.drawText((showAlternateText ? valueText : altText), valuePoint.x, valuePoint.y, unitPaint);

        needle.draw(canvas);
        needle.drawNeedles(canvas, data.getNormalizedValues() );

        // Nadel
        final double rawValue = data.getNormalizedValue();
        canvas.save();
        // The angle is startAngle plus the normalized value times sweepAngle; for example,
        // startAngle -135 and sweepAngle 270 put a value of 0.5 at 0 degrees, with the rotation
        // pivot at the drawRect centre.
        canvas.rotate((float)(needle.startAngle + rawValue * needle.sweepAngle), drawRect.centerX(), drawRect.centerY());
        canvas.drawBitmap(needleBitmap, needlePoint.x, needlePoint.y, null);
        canvas.restore();

        drawOverlay(canvas);

        // Requesting another frame from inside onDraw keeps the view redrawing continuously, which
        // is why the text refresh above is throttled.
        invalidate();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int deltaX = Math.abs(right - left);
        final int deltaY = Math.abs(top - bottom);
        final int deltaMin = Math.min(deltaX, deltaY);
        // Uses the smaller side so the gauge stays square at the origin; a 600×400 layout gives a
        // 400×400 drawRect.
        drawRect = new Rect(0, 0, deltaMin, deltaMin);

        // A changed size clears initialized, so onDraw rebuilds the layout for the new area.
        if (changed) initialized = false;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            // When both sides are AT_MOST, the square side is the smaller of the height limit and
            // 60% of the width; with 1000×800 limits that is min(800, 600) = 600, giving 600×600.
            final int heightSize = Math.min(View.MeasureSpec.getSize(heightMeasureSpec), (int) (widthSize * 0.6));
            setMeasuredDimension(heightSize, heightSize);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        if (bounds != null && bounds.contains(x, y)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Analytics.trackClick();
                clickListener.onClick(this);
            }
            // Returning true for every action inside bounds keeps the gesture, so the ACTION_UP
            // that fires the click is delivered.
            return true;
        }
        return false;
    }

    public void setDatenTyp(final GaugeModel data) {
        this.data = data;
        rebuildNeedle();
        // Resetting lastUpdate makes the next onDraw read the unit and caption from the new data
        // at once instead of waiting out the 100 ms interval.
        lastUpdate = 0;
    }

    public void setOnZifferblattClickedListener(final OnClickListener listener) {
        clickListener = listener;
    }

    public void setStyle(final DialStyle newStyle) {
        // A style with the same id is ignored, so repeated preference notifications do not rebuild
        // the bitmaps.
        if (style != null && style.getStyleId() == newStyle.getStyleId())
            return;
        else
            style = newStyle;
        // Before the first layout only the style is stored; initLayout builds the bitmaps later.
        if (drawRect == null) return;
        updateBitmaps();
        rebuildNeedle();
    }
}
