// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.LatLngBounds), which no
// registry serves. Only the members the app calls.
package com.google.android.gms.maps.model;

/** A rectangle in latitude/longitude; it may cross the 180th meridian when west > east. */
public final class LatLngBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west <= east) return west <= lng && lng <= east;
        return west <= lng || lng <= east;
    }
}
