// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.BitmapDescriptor), which no
// registry serves.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image of a marker. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
