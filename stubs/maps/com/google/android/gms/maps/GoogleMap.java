// Stand-in for the Google Maps SDK (com.google.android.gms.maps.GoogleMap), which no registry
// serves. Markers, polylines and tile overlays are kept as objects, the camera (target, zoom) is
// moved by CameraUpdates and the projection follows it; no map is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final float MIN_ZOOM = 2.0f, MAX_ZOOM = 21.0f;

    /** Map click listener. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    int mapType = MAP_TYPE_NORMAL;
    boolean locationLayer;
    OnMapClickListener clickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    void setCamera(LatLng target, float zoom) {
        if (target != null) this.target = target;
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Camera position. */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(zoom);
    }

    /** Projection between screen pixels and positions for the current camera. */
    public Projection getProjection() {
        return new Projection(target, zoom, view.viewportWidth(), view.viewportHeight(), view.density());
    }

    /** UI settings. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        update.applyTo(this);
    }

    /** Map type: MAP_TYPE_NORMAL or MAP_TYPE_SATELLITE. */
    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** My-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        // The SDK throws SecurityException here when location permission is missing; this stub
        // only stores the flag and shows no layer.
        locationLayer = enabled;
    }

    /** Map click listener, or null. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }
}
