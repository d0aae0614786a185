// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Tile), which no registry
// serves.
package com.google.android.gms.maps.model;

/** One map tile: its size in pixels and its image as PNG or JPEG bytes (null for no tile). */
public final class Tile {
    /**
     * These fields are package-private here; the SDK's Tile makes them public.
     */
    final int width;
    final int height;
    final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
