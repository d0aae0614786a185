// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Marker), which no registry
// serves. The marker is kept as an object on its map; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    LatLng position;
    boolean visible = true;
    BitmapDescriptor icon;
    float anchorU, anchorV;
    boolean flat;
    float rotation;

    public Marker(MarkerOptions options) {
        position = options.position;
        visible = options.visible;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        flat = options.flat;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) throw new NullPointerException("latlng cannot be null - a position is required.");
        position = latLng;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
