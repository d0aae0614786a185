/*
 * Builds scale-label images for the gauges. It holds fixed 15-entry value tables, and renderScale
 * draws each value centred in a 128x1024 bitmap. When mileFractionLabel recognises a value, the
 * matching mile-fraction symbol is drawn instead of the number. mileLabel maps a distance in
 * metres, after rounding, to a text label that ends in "mile".
 */
package com.valdatia.testdrive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Provides specific scale labels.
 */
public class ScaleLabels {

  /**
   * Only the first slot is drawn; -1 marks a slot that renderScale skips.
   */
  public static final int[] blankMarks = new int[] { 0, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1 };
  public static final int[] speedMarks = new int[] { 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 160, 180, 200,
      250 };
  public static final int[] timeMarks = new int[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150 };
  public static final int[] distanceMarksM = new int[] { 100, 201, 300, 402, 500, 600, 700, 800, 900, 1000, 1200, 1400,
      1600, 1800, 2000 };
  /**
   * The entries 660, 1320, 2640 and 5280 are drawn as mile-fraction symbols through
   * mileFractionLabel.
   */
  public static final int[] distanceMarksFt = new int[] { 660, 1320, 2640, 5280, 200, 400, 600, 800, 1000, 1200, 1500,
      2000, 2500, 3000, 4000 };

  /**
   * Renders an image with the 15 scale values; entries of -1 are skipped.
   */
  public static Bitmap renderScale(int[] values) {
    // values must hold at least 15 entries, or the loop below throws
    // ArrayIndexOutOfBoundsException.
    Bitmap bitmap = Bitmap.createBitmap(128, 1024, Bitmap.Config.ARGB_8888);
    Canvas bitmapCanvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setColor(Color.WHITE);

    paint.setTypeface(Typeface.SANS_SERIF);

    paint.setTextSize(45.0f);
    paint.setFakeBoldText(true);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setAntiAlias(true);
    bitmapCanvas.drawColor(-11447983);

    for (int i = 0; i < 15; i++) {
      if (values[i] == -1) {
        continue;
      }
      String display = mileFractionLabel(values[i]);
      if (display == null) {
        display = Integer.toString(values[i]);
      }
      // The baseline y is 30i + 38(i + 1) + 5 = 68i + 43, so rows sit 68 px apart: i = 0 at 43 and
      // i = 14 at 995, inside the 1024 px height.
      bitmapCanvas.drawText(display, 64, 30 * i + 38 * (i + 1) + 5, paint);
    }

    return bitmap;
  }

  public static String mileLabel(float fractionm) {
    String display = null;

    // Rounding first lets, for example, 402.4 match 402. Both 804 and 805 map to the half-mile
    // label, and any other value returns null.
    switch (Math.round(fractionm)) {
      case 201:
        display = "\u215b mile";
        break;
      case 402:
        display = "\u00bc mile";
        break;
      case 804:
      case 805:
        display = "\u00bd mile";
        break;
      case 1609:
        display = "1 mile";
        break;
      default:
        break;
    }
    return display;

  }

  public static String mileFractionLabel(int value) {
    String display = null;
    // null for unknown values makes renderScale fall back to the plain number. Metre values (201,
    // 402, 804/805, 1609) and foot values (660, 1320, 2640, 5280) share the same symbols.
    switch (value) {
      case 201:
      case 660:
        display = "\u215b";
        break;
      case 402:
      case 1320:
        display = "\u00bc";
        break;
      case 2640:
      case 804:
      case 805:
        display = "\u00bd";
        break;
      case 5280:
      case 1609:
        display = "1";
        break;
      default:
        break;
    }
    return display;
  }
}
