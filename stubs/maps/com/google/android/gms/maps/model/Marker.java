// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Marker), which no registry
// serves. The marker is kept as an object on its map; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker extends e {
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

    public void setPosition(LatLng latLng) {
        c(latLng);
    }

    public void setVisible(boolean visible) {
        e(visible);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
