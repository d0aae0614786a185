// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.PolylineOptions), which no
// registry serves. Only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK class, this stub has no getters or visible() setter.
 */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000;
    float width = 10.0f;
    float zIndex;
    boolean visible = true;

    public PolylineOptions add(LatLng... points) {
        for (LatLng point : points) {
            if (point == null) throw new NullPointerException("point");
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
