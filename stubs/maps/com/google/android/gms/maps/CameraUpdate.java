// Stand-in for the Google Maps SDK (com.google.android.gms.maps.CameraUpdate), which no registry
// serves. Made by CameraUpdateFactory and applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract void applyTo(GoogleMap map);
}
