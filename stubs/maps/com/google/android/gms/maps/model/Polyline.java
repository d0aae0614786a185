// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Polyline), which no registry
// serves. The line is kept as an object in its map's list; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    private boolean visible;
    final int color;
    final float width;
    final float zIndex;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<LatLng>(options.points);
        visible = options.visible;
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    /** A copy of the points; changes reach the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        for (LatLng point : points) {
            if (point == null) throw new NullPointerException("point");
        }
        this.points = new ArrayList<LatLng>(points);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
