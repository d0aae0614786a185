// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.CameraPosition), which no
// registry serves. c is the zoom under the short name minified callers use.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    /** Zoom level. */
    public final float c;

    public CameraPosition(float zoom) {
        this.c = zoom;
    }
}
