package com.valdatia.trackdrive.map.tiles;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Mercator projection for the Google Map. */
public class MercatorProjection {
    /** Mercator projection's origin. */
    private WorldPoint origin;

    /** Pixels per longitude degree. */
    private double pixelsPerLonDegree;

    /** Pixels per longitude radian. */
    private double pixelsPerLonRadian;

    /**
     * tileX and tileY index tiles at this zoom. tileSize is the pixel width of one tile and of the
     * whole world at zoom 0.
     */
    private final int tileSize, tileX, tileY, zoom;

    /** MercatorProjection converts longitude/latitude coords to pixel
     * coordinates on tiles.
     * 
     * @param tileX
     *        The x coordinate of the tile to project
     * @param tileY
     *        The y coordinate of the tile to project
     * @param zoom
     *        The zoom level of the tile to project */
    MercatorProjection(int tileSize, int tileX, int tileY, int zoom) {
        this.tileSize = tileSize;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoom = zoom;

        // Define tile project constants.
        origin = new WorldPoint(tileSize / 2, tileSize / 2);
        // With tileSize 256: origin is (128, 128), there are 256 / 360 ≈ 0.711 px per degree and
        // 256 / 2π ≈ 40.74 px per radian. An odd tileSize truncates the origin, so 257 gives 128.
        pixelsPerLonDegree = tileSize / 360.0;
        pixelsPerLonRadian = tileSize / (2 * Math.PI);
    }

    /** Clamps a number between min and max.
     * 
     * @param x
     *        The number to clamp
     * @param min
     *        Minimum desired value of x
     * @param max
     *        Maximum desired value of x
     * @return Input x if x is between min and max, otherwise the boundary of
     *         min/max that x is closest to */
    private double clamp(double x, double min, double max) {
        return Math.min(Math.max(x, min), max);
    }

    /**
     * Writes zoom-0 world pixels into result. LatLng(0, 0) gives the origin; longitude 180 with
     * tileSize 256 gives x 256. y grows southward because of the negative factor.
     */
    private void latLngToWorld(com.google.android.gms.maps.model.LatLng latLng, WorldPoint result) {
        // Truncating to 0.9999 effectively limits latitude to 89.189. This is
        // about a third of a tile past the edge of the world tile.
        double sinY = clamp(Math.sin(Math.toRadians(latLng.latitude)), -0.9999, 0.9999);
        result.x = origin.x + (latLng.longitude * pixelsPerLonDegree);
        result.y = origin.y + (0.5 * Math.log((1 + sinY) / (1 - sinY)) * -pixelsPerLonRadian);
    }

    // convert from pixel coordinates at the given zoom back to world coordinates
    private WorldPoint worldToTileSpace(WorldPoint point) {
        // At zoom level z the world is 2^z times as wide as at zoom level 0.
        double numWorlds = (1 << zoom);
        // At zoom 3, pixel (512, 768) becomes world (64, 96).
        return new WorldPoint(point.x / numWorlds, point.y / numWorlds);
    }

    /**
     * Inverse of latLngToWorld; the input must be in zoom-0 world pixels.
     */
    private LatLng worldToLatLng(WorldPoint point) {
        double longitude = (point.x - origin.x) / pixelsPerLonDegree;
        double latRadians = (point.y - origin.y) / -pixelsPerLonRadian;
        double latitude = Math.toDegrees(2.0 * Math.atan(Math.exp(latRadians)) - Math.PI / 2.0);
        return new com.google.android.gms.maps.model.LatLng(latitude, longitude);
    }

    private void scaleToZoom(WorldPoint point, WorldPoint result) {
        // 1 << zoom is correct only for zoom 0 to 30; a larger shift overflows the int.
        int scale = 1 << zoom;

        result.x = point.x * scale;
        result.y = point.y * scale;
    }

    /**
     * Pixel y grows southward, so the corner on the bottom edge (tileY + 1) gives the south-west
     * bound. margin widens the box by that many pixels at this zoom on every side.
     */
    public LatLngBounds getBounds(int margin) {
        //@formatter:off
        return new LatLngBounds(
                worldToLatLng(worldToTileSpace(
                    new WorldPoint(tileX * tileSize - margin, (tileY + 1) * tileSize + margin))),
                worldToLatLng(worldToTileSpace(
                    new WorldPoint((tileX + 1) * tileSize + margin, tileY * tileSize - margin))));
        //@formatter:on
    }

    /** Translate a LatLng into pixel coordinates within the current tile. It may
     * be outside [0 .. tileSize).
     * 
     * @param latLng
     *        The LatLng to translate
     * 
     * @param result
     *        The location within the tile */
    public void latLngToPixel(com.google.android.gms.maps.model.LatLng latLng, WorldPoint result) {
        // result is both input and output. scaleToZoom reads each coordinate before overwriting
        // it. Example: tileSize 256, zoom 1 and LatLng(0, 0) give world (128, 128), then scaled
        // (256, 256), so tile (1, 1) gets (0, 0).
        latLngToWorld(latLng, result);
        scaleToZoom(result, result);
        result.x -= tileX * tileSize;
        result.y -= tileY * tileSize;
    }

    /** Wrapper for a (x,y) coordinate in double-precision.
     * 
     * Needed to preserve precision when translating LatLng to local tile coordinates */
    public static class WorldPoint {
        /**
         * Kept as double so zoom scaling keeps its precision; getX and getY narrow to float only
         * for drawing.
         */
        double x;
        double y;

        public WorldPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return (float) x;
        }

        public float getY() {
            return (float) y;
        }
    }
}
