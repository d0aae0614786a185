/*
 * Holds the screen-dependent drawing resources that the rest of the app reads as static fields:
 * screen dimensions, icon bitmaps scaled to the screen, text and stroke Paints, and number
 * formats. Nothing but the formats and symbols exists until an instance is built. The constructor
 * reads the screen metrics first, then loads bitmaps, then configures paints, because icon sizes
 * and text sizes are fractions of those dimensions. Most text sizes come from measuring a sample
 * string at a fixed size and rescaling so it spans a set share of the long side. Each construction
 * rewrites the same static state, so every reader sees what the latest construction produced.
 */
package com.valdatia.trackdrive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import app.ui2.ScreenMetrics;
import app.ui2.ViewUtils;
import graphics.bitmap.BitmapCache;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DisplayStyles {


    // Abmessungen Display

    public static int screenWidth;
    /**
     * Gets the long side in the constructor and is the base for every measured text size, so text
     * scales with the long side while icons scale with screenWidth, the short side.
     */
    public static int screenHeight;
    /** Horizontal extent of the display */
    public static int displayWidth;
    /** Long side of the display */
    public static int screenSize;

    // Icons

    public static Bitmap bannerBitmap;

    /**
     * These static fields have no initializer, so each icon bitmap is null until the constructor
     * runs.
     */
    public static Bitmap smallIcon1;
    public static Bitmap largeIcon;
    public static Bitmap mediumIcon;
    public static Bitmap smallIcon2;
    public static Bitmap smallIcon3;
    public static Bitmap gaugeIcon1;
    public static Bitmap gaugeIcon2;
    public static Bitmap gaugeIcon3;
    public static Bitmap gaugeIcon4;
    public static Bitmap smallIcon4;
    /** Heading marker of the live position */
    public static Bitmap headingBitmap;

    // Paints

    public static Paint rightTextPaint;
    /**
     * Built as copies of other paints in initPaints instead of being configured in place, so they
     * are null before the first construction and each construction replaces them with new objects.
     */
    public static Paint leftTextPaint;
    public static Paint grayRightTextPaint;

    /**
     * Final shared objects that the constructor configures in place; a later construction
     * reconfigures these same objects, so anyone holding a reference sees the new settings.
     */
    public static final Paint grayPaint = new Paint();
    public static final Paint backgroundPaint = new Paint();

    public static final Paint bigTextPaint = new Paint();
    public static final Paint grayTextPaint = new Paint();
    public static final Paint whiteTextPaint = new Paint();
    public static final Paint whiteLeftTextPaint = new Paint();
    public static final Paint blackTextPaint = new Paint();

    public static final Paint themeColorPaint = new Paint();
    public static final Paint blackPaint = new Paint();
    public static final Paint blackStrokePaint = new Paint();
    public static final Paint whiteTextPaint2 = new Paint();
    public static final Paint blackTextPaint2 = new Paint();
    public static final Paint bluePaint = new Paint();
    public static final Paint blackRoundStrokePaint = new Paint();
    public static final Paint themeRoundStrokePaint = new Paint();
    public static final Paint grayRoundStrokePaint = new Paint();
    public static final Paint grayStrokePaint = new Paint();
    public static final Paint whiteValuePaint=new Paint();
    public static final Paint whiteUnitPaint=new Paint();
    public static final Paint blackAlphaPaint=new Paint();
    public static final Paint grayFaintStrokePaint=new Paint();
    public static final Paint grayShadowPaint=new Paint();
    public static final Paint redShadowPaint=new Paint();
    public static final Paint pathStrokePaint=new Paint();
    public static final Paint fillPaint=new Paint();
    public static final Paint boldWhiteTextPaint=new Paint();
    public static final Paint boldWhiteSmallTextPaint=new Paint();
    public static final Paint redStrokePaint=new Paint();
    public static final Paint blackOutlineTextPaint=new Paint();
    public static final Paint whiteTitlePaint=new Paint();
    public static final Paint recOutlinePaint=new Paint();
    public static final Paint recTextPaint=new Paint();
    public static final Paint redTextPaint=new Paint();

    public static final Paint blackColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static final Paint whiteColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint boldBlackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Paint boldWhiteOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static final Paint orangeStrokePaint = new Paint();
    public static final Paint antiAliasPaint = new Paint();

    public static final DecimalFormat oneDecimalFormat;
    public static final DecimalFormat twoDecimalFormat;

    static {
        // Pattern "0.0" keeps at least one integer digit and exactly one fraction digit, e.g. 3.46
        // gives "3.5" and 0.04 gives "0.0"; "0.00" gives "3.46". As built here both use the
        // default locale's symbols, not germanSymbols.
        oneDecimalFormat = new DecimalFormat("0.0");
        twoDecimalFormat = new DecimalFormat("0.00");
        germanSymbols = new DecimalFormatSymbols(Locale.GERMAN);
    }

    /**
     * Filled by the static block above; an initializer on this declaration would run after that
     * block and replace its object, since static initializers run in textual order.
     */
    public static DecimalFormatSymbols germanSymbols;

    // --------------------------------------------------------------------------------------------

    public DisplayStyles(final Activity activity, final Context context) {

        //## Groesse Bildschirm

        // Named as the phone is held upright: screenWidth is the short side, which lies vertical in
        // this landscape screen, screenHeight the long side.
        screenHeight = ScreenMetrics.getScreenWidth();
        screenWidth = ScreenMetrics.getScreenHeight();
        displayWidth = screenHeight;
        screenSize = ScreenMetrics.getScreenSize();

        //## Banner

        int bannerIconSize = (int) (screenWidth*0.15f);
        // The banner is four times as wide as it is high: a short side of 1080 gives 162, so the
        // banner is requested at 648 by 162.
        bannerBitmap = BitmapCache.getBitmap(context.getResources(), DrawableIds.banner, bannerIconSize*4, bannerIconSize, true);


        //## Icons

        int iconSize = (int) (screenWidth*0.15f);
        // 15% of the short side, e.g. 1080 gives 162-pixel squares.
        smallIcon1 = BitmapCache.getBitmap(context.getResources(), DrawableIds.smallIcon1, iconSize, iconSize, true);
        smallIcon2 = BitmapCache.getBitmap(context.getResources(), DrawableIds.smallIcon2, iconSize, iconSize, true);
        smallIcon3 = BitmapCache.getBitmap(context.getResources(), DrawableIds.smallIcon3, iconSize, iconSize, true);

        iconSize = (int) (screenWidth*0.1f);
        final Bitmap smallIconImage = BitmapCache.getBitmap(context.getResources(), DrawableIds.smallIconImage, iconSize, iconSize, true);
        // The heading marker is the same bitmap as this local, 10% of the short side (108 for
        // 1080).
        headingBitmap = smallIconImage;

       iconSize = (int) (screenWidth*0.11f);
        // 11% of the short side (118 for 1080); the large icon below takes 25% (270).
        mediumIcon = BitmapCache.getBitmap(context.getResources(), DrawableIds.mediumIcon, iconSize, iconSize, true);

        iconSize = (int) (screenWidth*0.25f);
        largeIcon = BitmapCache.getBitmap(context.getResources(), DrawableIds.largeIcon, iconSize, iconSize, true);

        iconSize = (int) (screenWidth*0.09f);
        // Integer division happens before the multiplication: 1080 gives iconSize 97 and width
        // (97/3)*5 = 32*5 = 160, whereas 97*5/3 would give 161.
        int iconSizeWidth = (iconSize/3)*5;  //! Faktor 5 für Breite und 3 für Höhe

        gaugeIcon1 = BitmapCache.getBitmap(context.getResources(), DrawableIds.gaugeIcon1, iconSizeWidth, iconSize, true);
        gaugeIcon2 = BitmapCache.getBitmap(context.getResources(), DrawableIds.gaugeIcon2, iconSizeWidth, iconSize, true);
        gaugeIcon3 = BitmapCache.getBitmap(context.getResources(), DrawableIds.gaugeIcon3, iconSizeWidth, iconSize, true);
        gaugeIcon4 = BitmapCache.getBitmap(context.getResources(), DrawableIds.gaugeIcon4, iconSizeWidth, iconSize, true);

        iconSize = (int) (screenWidth*0.05f);
        smallIcon4 = BitmapCache.getBitmap(context.getResources(), DrawableIds.smallIcon4, iconSize, iconSize, true);

        //## Paints

        initPaints(context);

        /////////////////////////////////

        germanSymbols.setDecimalSeparator(',');
        germanSymbols.setGroupingSeparator('.');

        // Reads only screenWidth and touches paints that initPaints leaves alone, so it may run
        // anywhere after the screen sizes are assigned.
        initSecondaryPaints();


		antiAliasPaint.setAntiAlias(true);
		orangeStrokePaint.setStrokeWidth(2f);
		orangeStrokePaint.setAntiAlias(true);
		// Opaque colour built from red 255, green 150, blue 23; round caps and joins soften line
		// ends and corners.
		orangeStrokePaint.setColor(Color.argb(0xFF, 0xFF, 150, 23));
		orangeStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		orangeStrokePaint.setStyle(Style.STROKE);
		orangeStrokePaint.setStrokeJoin(Paint.Join.ROUND);

    }

    /**
     * Reads screenHeight and screenWidth, so the constructor must assign them first. One local z
     * holds the scale factor and is reassigned three times; each paint takes the z computed most
     * recently above it, so moving a block past a reassignment changes its size.
     */
    private void initPaints(final Context context) {

        // <------------------------------- Displaystyles -------------------------------


        backgroundPaint.setColor(Color.BLACK);
        // setColor replaces the alpha as well, so setAlpha must follow it; 200 of 255 leaves the
        // black about 78% opaque. The same order holds for every paint below that gets an alpha.
        backgroundPaint.setAlpha(200);

        grayPaint.setColor(Color.LTGRAY);

        bigTextPaint.setColor(Color.WHITE);
        bigTextPaint.setTextSize(100);
        bigTextPaint.setTextAlign(Paint.Align.CENTER);
        bigTextPaint.setAntiAlias(true);
        bigTextPaint.setTypeface(ViewUtils.getTypeface());
        final double w = bigTextPaint.measureText("5555");
        // Text width grows in proportion to size, so at size 100*z the string "5555" spans about a
        // tenth of the long side. Example: long side 2340 and a measured width w of 220 give z ≈
        // 1.064.
        double z = screenHeight * 0.1 / w;

		// Screens longer than 1.8:1 take a factor 13% smaller: for 2340 by 1080 (ratio 2.17) z ≈
		// 1.064 becomes ≈ 0.925, and the size set below is about 91.5.
		if (ScreenMetrics.getAspectRatio() > 1.8d) {
			z *= 0.87d;
		}
		bigTextPaint.setTextSize((float) (100 * z) - 1);


        // Sized from the same z, the following paints keep fixed ratios to bigTextPaint: 50, 55
        // and 60 against its 100.
        grayTextPaint.setColor(Color.LTGRAY);
        grayTextPaint.setTextSize((float) (50 * z) - 1);
        grayTextPaint.setAntiAlias(true);
        grayTextPaint.setTextAlign(Paint.Align.CENTER);
        grayTextPaint.setTypeface(ViewUtils.getTypeface());

        // The copy constructor takes a snapshot of bigTextPaint's settings, size included, so it
        // must come after that paint is sized; later changes to bigTextPaint do not reach the
        // copy.
        rightTextPaint = new Paint(bigTextPaint);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        leftTextPaint = new Paint(grayTextPaint);
        leftTextPaint.setTextAlign(Paint.Align.LEFT);

        grayRightTextPaint = new Paint(rightTextPaint);
        // Keeps the big size and right alignment copied from rightTextPaint and changes only the
        // colour to mid grey.
        grayRightTextPaint.setColor(0xff808080);

        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setTextSize((float) (55 * z) - 1);
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setTypeface(ViewUtils.getTypeface());

        whiteLeftTextPaint.setColor(Color.WHITE);
        whiteLeftTextPaint.setTextSize((float) (60 * z) - 1);
        whiteLeftTextPaint.setAntiAlias(true);
        whiteLeftTextPaint.setTextAlign(Paint.Align.LEFT);
        whiteLeftTextPaint.setAlpha(200);
        whiteLeftTextPaint.setTypeface(ViewUtils.getTypeface());

        blackTextPaint.setColor(Color.BLACK);
        blackTextPaint.setTextSize((float) (60 * z) - 1);
        blackTextPaint.setAntiAlias(true);
        blackTextPaint.setTextAlign(Paint.Align.CENTER);
        blackTextPaint.setAlpha(200);
        blackTextPaint.setTypeface(ViewUtils.getTypeface());


        themeColorPaint.setColor(context.getResources().getColor(ColorIds.theme));
        blackPaint.setColor(Color.BLACK);

        blackStrokePaint.setColor(Color.BLACK);
        blackStrokePaint.setAlpha(200);
        blackStrokePaint.setStyle(Style.STROKE);
        blackStrokePaint.setStrokeWidth(5.0f);


        whiteTextPaint2.setColor(Color.WHITE);
        whiteTextPaint2.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint2.setTypeface(ViewUtils.getTypeface());
        whiteTextPaint2.setTextSize((float) (50 * z) - 1);
        whiteTextPaint2.setAntiAlias(true);
        whiteTextPaint2.setTypeface(ViewUtils.getTypeface());

        blackTextPaint2.setColor(Color.BLACK);
        blackTextPaint2.setTextSize(100);
        blackTextPaint2.setTextAlign(Paint.Align.CENTER);
        blackTextPaint2.setTypeface(ViewUtils.getTypeface());

        themeRoundStrokePaint.setColor(context.getResources().getColor(ColorIds.theme));
        themeRoundStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        themeRoundStrokePaint.setStrokeWidth(12.0f);
        themeRoundStrokePaint.setAntiAlias(true);

        grayRoundStrokePaint.setColor(Color.LTGRAY);
        grayRoundStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        grayRoundStrokePaint.setStrokeWidth(12.0f);
        grayRoundStrokePaint.setAntiAlias(true);

        blackRoundStrokePaint.setColor(Color.BLACK);
        blackRoundStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        blackRoundStrokePaint.setStrokeWidth(12.0f);
        blackRoundStrokePaint.setAntiAlias(true);
        // Unlike the theme and gray round paints above, which keep the default fill style, this
        // one strokes with round joins, so shapes and paths drawn with it are outlined rather than
        // filled.
        blackRoundStrokePaint.setStyle(Style.STROKE);
        blackRoundStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        grayStrokePaint.setColor(Color.LTGRAY);
        grayStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        grayStrokePaint.setStrokeWidth(10.0f);
        grayStrokePaint.setAntiAlias(true);


        bluePaint.setColor(0xff336633);
        bluePaint.setStrokeCap(Paint.Cap.ROUND);
        bluePaint.setStrokeWidth(1.0f);
        bluePaint.setAntiAlias(true);

        redStrokePaint.setColor(0xffff1010);
        redStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        redStrokePaint.setStrokeWidth(12.0f);
        redStrokePaint.setAntiAlias(true);
        redStrokePaint.setStyle(Style.STROKE);
        redStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        whiteValuePaint.setColor(Color.WHITE);
        whiteValuePaint.setTextAlign(Paint.Align.CENTER);
        whiteValuePaint.setAntiAlias(true);
        whiteValuePaint.setTextSize(50);
        whiteValuePaint.setTypeface(ViewUtils.getTypeface());
        // Measured at size 50 but set to 40*z, so "5555.0" spans about 8% of the long side (40/50
        // of a tenth); no aspect-ratio reduction is applied to this factor.
        float textSize=whiteValuePaint.measureText("5555.0");
        z=screenHeight * 0.1 / textSize;
        textSize=(float) (40 * z) - 1;
        whiteValuePaint.setTextSize(textSize);

        whiteUnitPaint.setColor(Color.WHITE);
        whiteUnitPaint.setTextAlign(Paint.Align.CENTER);
        whiteUnitPaint.setAntiAlias(true);
        // Uses the factor from "5555.0", so units come out at three quarters of the value size (30
        // against 40).
        whiteUnitPaint.setTextSize((float) (30 * z) - 1);
        whiteUnitPaint.setTypeface(ViewUtils.getTypeface());

        blackAlphaPaint.setColor(Color.BLACK);
        blackAlphaPaint.setAlpha(200);

        grayFaintStrokePaint.setColor(Color.LTGRAY);
        grayFaintStrokePaint.setAlpha(60);
        grayFaintStrokePaint.setStyle(Style.STROKE);
        grayFaintStrokePaint.setStrokeWidth(2.0f);

        grayShadowPaint.setColor(0xffCCCCCC);
        grayShadowPaint.setStyle(Style.STROKE);
        grayShadowPaint.setStrokeWidth(3.0f);
        // The shadow has a blur radius of 3 and sits 2 pixels right of and 1 pixel above the
        // stroke.
        grayShadowPaint.setShadowLayer(3.0f, 2.0f, -1.0f, 0xff000000);

        redShadowPaint.setColor(0xffff0000);
        redShadowPaint.setStyle(Style.STROKE);
        redShadowPaint.setStrokeWidth(3.0f);
        redShadowPaint.setShadowLayer(3.0f, 2.0f, -1.0f, 0xff000000);

        pathStrokePaint.setStyle(Style.STROKE);
        pathStrokePaint.setStrokeWidth(2.0f);
        // The corner effect rounds sharp path corners with radius 5; the shadow below is offset
        // only sideways (dy 0), unlike the gray and red shadow paints.
        pathStrokePaint.setPathEffect(new CornerPathEffect(5));
        pathStrokePaint.setAntiAlias(true);
        pathStrokePaint.setShadowLayer(3.0f, 2.0f, 0.0f, 0xff000000);

        fillPaint.setStyle(Style.FILL);

        boldWhiteTextPaint.setColor(Color.WHITE);
        // Sized from the short side and not measured: 4% of 1080 gives 43.2, and the small variant
        // below takes 3% (32.4).
        boldWhiteTextPaint.setTextSize(screenWidth * 0.04f);
        boldWhiteTextPaint.setTextAlign(Align.CENTER);
        boldWhiteTextPaint.setFakeBoldText(true);
        boldWhiteTextPaint.setAntiAlias(true);
        boldWhiteTextPaint.setTypeface(ViewUtils.getTypeface());

        boldWhiteSmallTextPaint.setColor(Color.WHITE);
        boldWhiteSmallTextPaint.setTextSize(screenWidth * 0.03f);
        boldWhiteSmallTextPaint.setTextAlign(Align.CENTER);
        boldWhiteSmallTextPaint.setFakeBoldText(true);
        boldWhiteSmallTextPaint.setAntiAlias(true);
        boldWhiteSmallTextPaint.setTypeface(ViewUtils.getTypeface());

        recTextPaint.setColor(Color.RED);
        recTextPaint.setTextSize(100);
        recTextPaint.setTextAlign(Align.LEFT);
        recTextPaint.setFakeBoldText(true);
        recTextPaint.setAntiAlias(true);
        recTextPaint.setTypeface(ViewUtils.getTypeface());
        // Sized so that "# REC" at size 100*z spans a tenth of the long side; textSize is kept for
        // the outline paint below.
        textSize=recTextPaint.measureText("# REC");
        z=screenHeight * 0.1 / textSize;
        textSize=(float) (100*z) - 1;
        recTextPaint.setTextSize(textSize);

        recOutlinePaint.setColor(Color.BLACK);
        // Same size, alignment and fake bold as recTextPaint, so when drawn at the same point its
        // 5-pixel black stroke rims the red letters.
        recOutlinePaint.setTextSize(textSize);
        recOutlinePaint.setTextAlign(Align.LEFT);
        recOutlinePaint.setFakeBoldText(true);
        recOutlinePaint.setStyle(Style.STROKE);
        recOutlinePaint.setStrokeWidth(5.0f);
        recOutlinePaint.setAntiAlias(true);
        recOutlinePaint.setTypeface(ViewUtils.getTypeface());

        whiteTitlePaint.setColor(Color.WHITE);
        whiteTitlePaint.setTextSize(100);
        whiteTitlePaint.setTypeface(ViewUtils.getTypeface());
        // The title string must span 30% of the long side; measurement happens before the 1.1
        // horizontal scale is set, so the drawn title comes out about 10% wider than that.
        textSize=whiteTitlePaint.measureText("Analyse Ansicht");
        z=screenHeight * 0.3 / textSize;
        textSize=(float) (100*z) - 1;

        whiteTitlePaint.setTextSize(textSize);
        whiteTitlePaint.setTextAlign(Align.LEFT);
        whiteTitlePaint.setAntiAlias(true);
        whiteTitlePaint.setTextScaleX(1.1f); //! Spread
        whiteTitlePaint.setTypeface(ViewUtils.getTypeface());

        blackOutlineTextPaint.setColor(Color.BLACK);
        // Shares the title's size, alignment and horizontal scale, so its 3-pixel stroke traces
        // the white title when both are drawn at one point.
        blackOutlineTextPaint.setTextSize(textSize);
        blackOutlineTextPaint.setTextAlign(Align.LEFT);
        blackOutlineTextPaint.setStyle(Style.STROKE);
        blackOutlineTextPaint.setStrokeWidth(3.0f);
        blackOutlineTextPaint.setAntiAlias(true);
        blackOutlineTextPaint.setTextScaleX(1.1f); //! Spread
        blackOutlineTextPaint.setTypeface(ViewUtils.getTypeface());

        redTextPaint.setColor(Color.RED);
        // Takes the title's factor, so this text is 70% of the title size.
        redTextPaint.setTextSize((float)(70*z)-1);
        redTextPaint.setTextAlign(Align.LEFT);
        redTextPaint.setFakeBoldText(true);
        redTextPaint.setAntiAlias(true);
        redTextPaint.setTypeface(ViewUtils.getTypeface());

         // <------------------------------- ENDE Displaystyles -------------------------------


    }

    // ------------------------------------------------------------------------------------
    private void initSecondaryPaints() {


        blackColorPaint.setColor(Color.BLACK);
        whiteColorPaint.setColor(Color.WHITE);

        boldBlackTextPaint.setColor(Color.BLACK);
        // Shares boldWhiteTextPaint's size, centring and fake bold, so texts drawn with either at
        // one point line up; the outline paint below traces the same glyphs with a 2-pixel stroke.
        boldBlackTextPaint.setTextSize(screenWidth * 0.04f);
        boldBlackTextPaint.setTextAlign(Align.CENTER);
        boldBlackTextPaint.setFakeBoldText(true);
        boldBlackTextPaint.setTypeface(ViewUtils.getTypeface());

        boldWhiteOutlinePaint.setColor(Color.WHITE);
        boldWhiteOutlinePaint.setTextSize(screenWidth * 0.04f);
        boldWhiteOutlinePaint.setTextAlign(Align.CENTER);
        boldWhiteOutlinePaint.setFakeBoldText(true);
        boldWhiteOutlinePaint.setStyle(Style.STROKE);
        boldWhiteOutlinePaint.setStrokeWidth(2.0f);
        boldWhiteOutlinePaint.setTypeface(ViewUtils.getTypeface());
    }
}
