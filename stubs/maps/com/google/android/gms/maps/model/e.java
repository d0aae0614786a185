// Stand-in for the Google Maps SDK: the marker type under the short name minified callers use
// (com.google.android.gms.maps.model.e). Marker extends it, so both spellings meet one object.
package com.google.android.gms.maps.model;

public abstract class e {
    LatLng position;
    boolean visible = true;

    /** The marker's position. */
    public LatLng a() {
        return position;
    }

    /** Moves the marker. */
    public void c(LatLng latLng) {
        if (latLng == null) throw new NullPointerException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    /** Shows or hides the marker. */
    public void e(boolean visible) {
        this.visible = visible;
    }
}
