// Stand-in for the Google Maps SDK (com.google.android.gms.maps.OnMapReadyCallback), which no
// registry serves.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
