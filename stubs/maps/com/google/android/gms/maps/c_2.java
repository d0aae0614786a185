// Stand-in for the Google Maps SDK: the map type under the short name minified callers use
// (com.google.android.gms.maps.c_2, with its click listener a_2). GoogleMap extends it, so
// GoogleMap.a_2 and c_2.a_2 are the same listener type.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public abstract class c_2 {
    c_2() {
    }

    /** Map click listener. */
    public interface a_2 {
        void n(LatLng latLng);
    }
}
