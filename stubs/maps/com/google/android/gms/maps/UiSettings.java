// Stand-in for the Google Maps SDK (com.google.android.gms.maps.UiSettings), which no registry
// serves. Apart from setZoomControlsEnabled the setters keep the one-letter names of the minified
// callers, as no use shows which switch each is; the stand-in draws no controls, so each only
// stores its switch.
package com.google.android.gms.maps;

public final class UiSettings {
    private final boolean[] enabled = new boolean[7];

    UiSettings() {
    }

    public void a(boolean on) {
        enabled[0] = on;
    }

    public void b(boolean on) {
        enabled[1] = on;
    }

    public void c(boolean on) {
        enabled[2] = on;
    }

    public void d(boolean on) {
        enabled[3] = on;
    }

    public void e(boolean on) {
        enabled[4] = on;
    }

    public void setZoomControlsEnabled(boolean on) {
        enabled[5] = on;
    }

    public void g(boolean on) {
        enabled[6] = on;
    }
}
