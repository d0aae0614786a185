// Stand-in for the Google Maps SDK (com.google.android.gms.maps.CameraUpdateFactory), which no
// registry serves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the SDK, whose factory throws IllegalStateException until maps are initialized, these
 * factories work before any map exists.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            void applyTo(GoogleMap map) {
                map.setCamera(latLng, map.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            void applyTo(GoogleMap map) {
                map.setCamera(latLng, zoom);
            }
        };
    }

    /** Zoom in by one level. */
    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            void applyTo(GoogleMap map) {
                map.setCamera(map.target, map.zoom + 1);
            }
        };
    }

    /** Zoom out by one level. */
    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            void applyTo(GoogleMap map) {
                map.setCamera(map.target, map.zoom - 1);
            }
        };
    }

    /** Zoom to the given level. */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            void applyTo(GoogleMap map) {
                map.setCamera(map.target, zoom);
            }
        };
    }
}
