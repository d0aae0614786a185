package com.valdatia.zeiger.zifferblatt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import app.prefs.Prefs;
import com.valdatia.zeiger.DrawableIds;
import graphics.bitmap.BitmapCache;

/**
 * Maps a skin preference string to one of three style ids and derives colors, scale factors,
 * offsets and bitmaps from it. Only ids 1 and 2 have their own resources; every other case uses
 * the default set.
 */
public final class DialStyle {

    private final int style; // 0=std, 1=white, 2=black

    /**
     * Any string other than "pschwarz" or "pweiss" selects style 0. A null string throws
     * NullPointerException from equals.
     */
    public DialStyle(final String style) {
        if (style.equals("pschwarz"))
            this.style = 2;
        else if (style.equals("pweiss"))
            this.style = 1;
        else
            this.style = 0;
    }

    /**
     * Indicates whether default style is active.
     *
     * @return True if style=0, else false.
     */
    public boolean isDefaultStyle() {
        return style == 0;
    }

    /**
     * Gets the tick color of this style.
     *
     * @return ARGB color.
     */
    public int getTickColor() {
        return style == 0 ? 0xFFA0A0A0 : 0xFF000000;
    }

    /**
     * Gets the accent color.
     *
     * @return ARGB color.
     */
    public int getAccentColor() {
        return 0xFF00A000;
    }

    /**
     * Gets the warning color.
     *
     * @return ARGB color.
     */
    public int getWarningColor() {
        // While the elm preference reports availability, this color replaces the style-dependent
        // one for every style.
        if (Prefs.GeneralPrefs.elm.get()) return 0xFFFF1010;
        return style == 0 ? 0xFFF7A520 : 0xFFA00000;
    }

    /**
     * Gets the scale factor for the given scale type.
     *
     * @param scaleType Scale type.
     * @return Scale factor.
     */
    public float getScaleFactor(final Dial.ScaleType scaleType) {
        // Each case computes 32 times the base factor divided by a per-type divisor. Example:
        // default style with zwei_sieben gives 32 * 0.014 / 14 = 0.032. Types without a case, such
        // as vier_acht, return the base factor unchanged.
        final float style_factor = style == 0 ? 0.014f : 0.010f;
        switch (scaleType) {
            case drei_sieben: return 32f * style_factor / 21f;
            case zwei_sieben: return 32f * style_factor / 14f;
            case drei_acht:   return 32f * style_factor / 24f;
            case vier_sieben: return 32f * style_factor / 28f;
            case zwei_acht:   return 32f * style_factor / 16f;
        }
        return style_factor;
    }

    /**
     * Creates the dial bitmap.
     *
     * @param c Context.
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createDialBitmap(final Context c, final int width, final int height) {
        // Only the white style has its own resource here. Black shares the default, as it also
        // does for the hub, rim, glass, sub dial and label bitmaps.
        final int resId = style != 1 ? DrawableIds.dialDefault : DrawableIds.dialWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates image of scale center.
     *
     * @param c Context.
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createCenterBitmap(final Context c, final int width, final int height) {
        final int resId = DrawableIds.dialCenter;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates the hub bitmap.
     *
     * @param c Context
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createHubBitmap(final Context c, final int width, final int height) {
        final int resId = style != 1 ? DrawableIds.hubDefault : DrawableIds.hubWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates the background bitmap.
     *
     * @param c Context
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createBackgroundBitmap(final Context c, final int width, final int height) {
        final int resId = DrawableIds.dialBackground;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates the rim bitmap.
     *
     * @param c Context
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createRimBitmap(final Context c, final int width, final int height) {
        final int resId = style != 1 ? DrawableIds.rimDefault : DrawableIds.rimWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates glass highlight.
     *
     * @param c Context
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     */
    public Bitmap createGlassBitmap(final Context c, final int width, final int height) {
        final int resId = style != 1 ? DrawableIds.glassDefault : DrawableIds.glassWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    /**
     * Creates the digits bitmap.
     *
     * @param c Context
     * @param width Result width in pixels.
     * @param height Result Height in pixels.
     * @param scaling Scale type.
     */
    public Bitmap createNumberBitmap(final Context c, final int width, final int height, final Dial.ScaleType scaling) {
        final int resId;
        switch (scaling) {
            // Resource ids are chosen per scale type and style. Any scale type without a case gets
            // the generic numbers set.
            case zwei_sieben: resId = style == 2 ? DrawableIds.numbers27Black : style == 1 ? DrawableIds.numbers27White : DrawableIds.numbers27Default; break;
            case zwei_acht:   resId = style == 2 ? DrawableIds.numbers28Black : style == 1 ? DrawableIds.numbers28White : DrawableIds.numbers28Default; break;
            case vier_sieben: resId = style == 2 ? DrawableIds.numbers47Black : style == 1 ? DrawableIds.numbers47White : DrawableIds.numbers47Default; break;
            case vier_acht:   resId = style == 2 ? DrawableIds.numbers48Black : style == 1 ? DrawableIds.numbers48White : DrawableIds.numbers48Default; break;
            case drei_sieben: resId = style == 2 ? DrawableIds.numbers37Black : style == 1 ? DrawableIds.numbers37White : DrawableIds.numbers37Default; break;
            default:          resId = style == 2 ? DrawableIds.numbersBlack : style == 1 ? DrawableIds.numbersWhite : DrawableIds.numbersDefault; break;
        }
        return BitmapCache.getBitmap(c.getResources(), resId, width, height, true);
    }

    public int getTextColor() {
        // White text on the default and black styles, black text on the white style.
        return style != 1 ? 0xFFFFFFFF : 0xFF000000;
    }

    public float getRotationOffset() {
        return style == 0 ? 0.1f : 0;
    }

    public float getShadowOffset() {
        return style == 0 ? -0.005f : 0;
    }

    /**
     * Id 0, 1 or 2. DialView.setStyle compares ids to skip rebuilding when the style has not
     * changed.
     */
    public int getStyleId() {
        return style;
    }

    public float getPivotRatio() {
        return style == 0 ? 0.72f : 0.8f;
    }

    public Bitmap createLogoBitmap(final Context c, int w, int h) {
        int resId; float factor = 1f;
        // The white and black styles always use the alternate logo at the requested size. The
        // default style shrinks the size by 0.83, e.g. 200x200 becomes 166x166.
        if (style == 1 || style == 2)
            resId = DrawableIds.logoAlternate;
        else {
            resId = Prefs.GeneralPrefs.elm.get()
                    ? DrawableIds.logoAlternate
                    : DrawableIds.logoDefault;
            factor = 0.83f;
        }
        w = (int) (factor * w);
        h = (int) (factor * h);
        return BitmapCache.getBitmap(c.getResources(), resId, w, h, true);
    }

    public Bitmap createSubDialBitmap(final Context c, final int w, final int h) {
        final int resId = style != 1 ? DrawableIds.subDialDefault : DrawableIds.subDialWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, w, h, true);
    }

    public Bitmap createBrandBitmap(final Context c, final int w, final int h) {
        final int resId;
        switch (style) {
            case 1:  resId = DrawableIds.brandWhite; break;
            case 2:  resId = DrawableIds.brandBlack; break;
            default: resId = DrawableIds.brandDefault; break;
        }
        return BitmapCache.getBitmap(c.getResources(), resId, w, h, true);
    }

    /**
     * Scales the center coordinates of dest rather than offsetting them. Example: a 400x400 dest
     * at the origin has center (200, 200), giving (264, 282) for the default style and (270, 295)
     * for the white and black styles.
     */
    public Point getCenterPoint(final Rect dest) {
        switch (style) {
            case 1:
                return new Point((int) (dest.centerX()*1.35f), (int) (dest.centerY()*1.475f));
            case 2:
                return new Point((int) (dest.centerX()*1.35f), (int) (dest.centerY()*1.475f));
            default:
                return new Point((int) (dest.centerX()*1.32f), (int) (dest.centerY()*1.41f));
        }
    }

    public Bitmap createLabelBitmap(final Context c, final int w, final int h) {
        final int resId = style != 1 ? DrawableIds.labelDefault : DrawableIds.labelWhite;
        return BitmapCache.getBitmap(c.getResources(), resId, w, h, true);
    }

    /**
     * Same result as isDefaultStyle.
     */
    public boolean isDefaultTheme() {
        return style == 0;
    }
}
