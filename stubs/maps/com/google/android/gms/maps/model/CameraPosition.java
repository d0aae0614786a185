// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.CameraPosition), which no
// registry serves.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    /** Zoom level. */
    public final float zoom;

    /**
     * The SDK's constructor also takes target, tilt and bearing.
     */
    public CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
