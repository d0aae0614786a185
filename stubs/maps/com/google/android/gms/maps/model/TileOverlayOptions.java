// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.TileOverlayOptions), which
// no registry serves.
package com.google.android.gms.maps.model;

/**
 * No getters here, unlike the SDK's getTileProvider().
 */
public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
