// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.MarkerOptions), which no
// registry serves. b, c and s are the short names minified callers use for anchor, flat and visible.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean visible = true;
    boolean flat;
    float anchorU = 0.5f, anchorV = 1.0f;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /** Anchor of the icon, as fractions of its width and height. */
    public MarkerOptions b(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /** Flat against the map instead of facing the camera. */
    public MarkerOptions c(boolean flat) {
        this.flat = flat;
        return this;
    }

    /** Visibility. */
    public MarkerOptions s(boolean visible) {
        return visible(visible);
    }
}
