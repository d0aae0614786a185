// Stand-in for the Google Maps SDK (com.google.android.gms.maps.Projection), which no registry
// serves. Web Mercator: at zoom z the world is 256 dp * 2^z wide, the camera target sits at the
// centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centerX, centerY;
    private final int halfWidth, halfHeight;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        worldSize = 256.0 * density * Math.pow(2.0, zoom);
        centerX = worldX(target.longitude);
        centerY = worldY(target.latitude);
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    private double worldX(double longitude) {
        return (longitude / 360.0 + 0.5) * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the shorter way round the world
        if (dx > worldSize / 2) dx -= worldSize;
        else if (dx < -worldSize / 2) dx += worldSize;
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(halfWidth + dx), (int) Math.round(halfHeight + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - halfWidth);
        double y = centerY + (point.y - halfHeight);
        double longitude = (x / worldSize - 0.5) * 360.0;
        double n = Math.PI * (1 - 2 * y / worldSize);
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
