/*
 * Caches the display's longer side, shorter side and density in static fields that the getters
 * read. The values stay at 1, 1 and 160 until loadScreenMetrics or setScreenSize replaces them.
 * The width, height and size getters return the long and short sides regardless of orientation.
 */
package app.ui2;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenMetrics {
    private static int longSide = 1;
    private static int shortSide = 1;
    private static float density = 160.0f;

    public static float getAspectRatio() {
        return (float) longSide / shortSide;
    }

    public static float getDensity() {
        return density;
    }

    public static boolean isSmallScreen() {
        // Divides the long side by the short side: 1920 by 1080 gives about 1.78 and returns
        // false, while 1024 by 768 gives about 1.33 and returns true.
        return getAspectRatio() < 1.5d;
    }

    public static void setScreenSize(int x, int y) {
        longSide = Math.max(x, y);
        shortSide = Math.min(x, y);
    }

    public static int getLongSide() {
        return longSide;
    }

    public static int getShortSide() {
        return shortSide;
    }

    public void loadScreenMetrics(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            metrics = context.getResources().getDisplayMetrics();
        } else {
            metrics = new DisplayMetrics();
            // On API 17 and later the real metrics include the areas used by system bars; older
            // versions fall back to the resource metrics.
            display.getRealMetrics(metrics);
        }
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        density = metrics.density;
    }

    public ScreenMetrics() {
    }

    public static int getWidth() {
        return longSide;
    }

    public static int getHeight() {
        return shortSide;
    }

    public static int getScreenWidth() {
        return longSide;
    }

    public static int getScreenHeight() {
        return shortSide;
    }

    public static int getScreenSize() {
        return longSide;
    }

    public static boolean isTablet() {
        return isSmallScreen();
    }
}
