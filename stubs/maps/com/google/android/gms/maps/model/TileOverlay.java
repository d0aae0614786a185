// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.TileOverlay), which no
// registry serves. The overlay keeps its provider; the stand-in map fetches no tiles by itself.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    final TileProvider tileProvider;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options) {
        if (options.tileProvider == null) throw new IllegalArgumentException("tileProvider must be set");
        tileProvider = options.tileProvider;
    }

    /**
     * Only stores the flag, unlike the SDK, which redraws the overlay.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
