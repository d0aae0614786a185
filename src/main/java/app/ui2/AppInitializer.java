/*
 * Construction fills the static text-scale, sound and screen-size state read by the ViewUtils,
 * Analytics and ScreenMetrics helpers, so it must come before they are used.
 */
package app.ui2;

import android.content.Context;

public class AppInitializer {

    private final ViewUtils textScaler;
    private final Analytics soundPlayer;
    private final ScreenMetrics screenMetrics;

    public AppInitializer(Context context) {
        textScaler = new ViewUtils();
        textScaler.initialize(context);
        soundPlayer = new Analytics();
        soundPlayer.loadSounds(context);
        screenMetrics = new ScreenMetrics();
        screenMetrics.loadScreenMetrics(context);
    }
}
