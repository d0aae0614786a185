// Stand-in for the Google Maps SDK: the map-ready callback under the short names minified callers
// use (com.google.android.gms.maps.f with A). It is an OnMapReadyCallback, so both spellings are
// accepted wherever a ready callback is taken.
package com.google.android.gms.maps;

public interface f extends OnMapReadyCallback {
    void A(c_2 map);

    @Override
    default void onMapReady(GoogleMap googleMap) {
        A(googleMap);
    }
}
