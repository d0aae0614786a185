// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.TileProvider), which no
// registry serves.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned by getTile when a tile has no image at all. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** The tile at x, y of the 2^zoom by 2^zoom grid; called on a worker thread. */
    Tile getTile(int x, int y, int zoom);
}
