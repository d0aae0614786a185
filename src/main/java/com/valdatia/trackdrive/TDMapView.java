/*
 * Wraps a Google MapView for the track screen: the map is requested asynchronously, and until
 * onMapReady delivers the GoogleMap, ready callbacks and PeakMarker layers are queued. onMapReady
 * sets the UI, moves the camera to the last GPS fix, creates four hidden markers, adds the queued
 * layers, then runs and clears the callbacks. After that, callers move the camera, convert between
 * screen points and LatLng, switch map type and place the position markers. Several of these
 * return early while the map is null, others need onMapReady to have run. The track position fpos
 * drives moveToFpos, moveFposAboveCenter and centred zooming.
 */
package com.valdatia.trackdrive;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.ui2.ScreenMetrics;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.valdatia.trackdrive.map.peaks.PeakMarker;
import com.valdatia.trackdrive.n.TrackPosition;

import java.util.ArrayList;

public class TDMapView extends MapView implements OnMapReadyCallback {

    TrackPosition fpos;   // Momentane Position im Track

    /**
     * Null until onMapReady; the checks in the methods below test this field to know whether the
     * map is ready.
     */
    GoogleMap map;
    Marker fposMarker;
    Marker centerMarker;
    /**
     * Created hidden in createMarkers, so getF1 and getF2 return null before the map is ready.
     */
    Marker marker1, marker2;

    ArrayList<OnMapReadyCallback> readyCallbacks = new ArrayList<>();   // Benachrichtigen, wenns losgeht
    GoogleMap.OnMapClickListener clickListener;
    ArrayList<PeakMarker> pendingLayers = new ArrayList<>(); // Layers, die vor onMapReady hinzugefügt wurden


    boolean centerAfterZoom = false;   // Nach jedem Zoomen fpos im Zentrum anzeigen


    public TDMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(VISIBLE);

        try {
            // Any exception from initialising is swallowed, so construction goes on and the map is
            // still requested below.
            MapsInitializer.initialize(getContext().getApplicationContext());   // Maps API initialisieren
        } catch (Exception e) {
        }

        // Returns at once; onMapReady on this view is called later with the map.
        getMapAsync(this);
        setClickable(true);
    }


    /**
     * Entfernung zwischen zwei Positionen in Metern
     */
    public static double distanceMeters(LatLng pos1, LatLng pos2) {
        // Location.distanceBetween writes the distance in metres into results[0]; one slot is
        // enough because only the distance is read.
        float[] results = new float[1];
        Location.distanceBetween(pos1.latitude, pos1.longitude, pos2.latitude, pos2.longitude, results);
        return results[0];
    }


    @Override
    public void onMapReady(final GoogleMap map) {
        this.map = map;

        map.setMyLocationEnabled(false);

        // Bedienelemente der Karte einstellen
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().c(false);
        map.getUiSettings().b(false);
        map.getUiSettings().a(true);
        map.getUiSettings().d(true);
        map.getUiSettings().g(true);
        map.getUiSettings().e(true);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Transferiere Position von LocationManager
        Location lastPos = null;
        // Only a NullPointerException is caught here; if no GPS fix is known, lastPos stays null
        // and the camera only zooms.
        LocationManager loc = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            lastPos = loc.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (NullPointerException e) {
        }

        CameraUpdate cu;
        // With a fix the camera centres on it at zoom 15; otherwise it keeps its target and just
        // sets zoom 15.
        if (lastPos != null) cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lastPos.getLatitude(), lastPos.getLongitude()), 15);
        else cu = CameraUpdateFactory.zoomTo(15);

        map.moveCamera(cu);

        // Markers must exist before the callbacks run, so callbacks can already use getF1, getF2
        // and updateMarkers.
        createMarkers();

        for (OnMapReadyCallback r : readyCallbacks) r.onMapReady(map);   // Rufe alle Callbacks auf
        // Cleared so each callback runs once; later registrations are called directly by
        // addReadyCallback since map is now set.
        readyCallbacks.clear();

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // The field is read on each click, so setClickListener can change or clear the
                // listener at any time; null just ignores the click.
                if (clickListener != null)
                    clickListener.onMapClick(latLng);
            }
        });

        try {
            // Moves the map's compass view to the bottom left with a bottom margin of 13% of
            // screen height, e.g. 140 px on a 1080 px screen; if the view is not found the
            // exception is caught and the layout stays as is.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.findViewWithTag("GoogleMapCompass").getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = (int) (ScreenMetrics.getScreenHeight() * 0.13);
        } catch (NullPointerException e) {
        }  // Do nothing
    }

    public LatLng toLatLng(Point p) {
        // Returns null while the map is not ready or for null input.
        if (map == null || p == null) return null;
        return map.getProjection().fromScreenLocation(p);
    }

    public Point toPoint(LatLng ll) {
        if (map == null || ll == null) return null;
        return map.getProjection().toScreenLocation(ll);
    }

    public Marker getF1() {
        return marker1;
    }

    public Marker getF2() {
        return marker2;
    }

    public int getZoomLevel() {
        // Truncates the float zoom, e.g. 15.7 becomes 15; needs a ready map, as map is used
        // without a check.
        return (int) map.getCameraPosition().zoom;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }


    public void setClickListener(GoogleMap.OnMapClickListener listener) {
        clickListener = listener;
    }


    /**
     * Marker erzeugen
     */
    void createMarkers() {
        // All four markers start invisible at (0,0) until updateMarkers or other callers position
        // and show them.
        LatLng fposPos = new LatLng(0, 0);

        MarkerOptions opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DisplayStyles.smallIcon3));
        // Anchored at the icon's bottom-left corner, so the icon sits up and to the right of the
        // position.
        opts.anchor(0.0f, 1.0f);
        opts.position(fposPos);
        opts.visible(false);
        fposMarker = map.addMarker(opts);

        opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DisplayStyles.smallIcon2));
        opts.anchor(0.0f, 1.0f);
        opts.position(fposPos);
        opts.visible(false);
        centerMarker = map.addMarker(opts);

        opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DisplayStyles.smallIcon1));
        opts.anchor(0.5f, 0.5f);
        // Flat markers lie on the map surface and rotate with it; the 0.5 anchor centres the icon
        // on the position.
        opts.flat(true);
        opts.visible(false);
        opts.position(fposPos);
        marker1 = map.addMarker(opts);

        opts = new MarkerOptions();
        opts.icon(BitmapDescriptorFactory.fromBitmap(DisplayStyles.smallIcon1));
        opts.anchor(0.5f, 0.5f);
        opts.flat(true);
        opts.visible(false);
        opts.position(fposPos);
        marker2 = map.addMarker(opts);


        // Adds the layers queued by addLayer before the map was ready.
        for (PeakMarker pL : pendingLayers) pL.addToMap(map);
    }


    /**
     * Hinzufügen von MapLayern
     */
    public void addLayer(PeakMarker l) {
        // Before the map is ready the layer is queued and added once in createMarkers.
        if (map == null) pendingLayers.add(l);  // Wenn noch nicht hinzugefügt
        else l.addToMap(map);   // Wenn Map bereits bereit
    }

    public void addReadyCallback(OnMapReadyCallback rC) {
        if (map != null) rC.onMapReady(map);  // Map ist bereits bereit
        else readyCallbacks.add(rC);
    }


    /**
     * Animieren Map zu der gegebenen Position
     */
    public void moveTo(LatLng latLng) {
        // A null target is ignored; the map itself must already be ready.
        if (latLng == null) return;

        CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
        map.moveCamera(cu);
    }


    /**
     * Animieren Map zu der fpos-Position
     */
    public void moveToFpos() {
        // Does nothing until setFpos has given a position; the map must be ready.
        if (fpos == null) return;
        CameraUpdate cu = CameraUpdateFactory.newLatLng(fpos.getPosition());
        map.moveCamera(cu);
    }


    public void moveFposAboveCenter() {
        if (fpos == null) return;

        // Centres the camera on the point 15% of screen height below fpos, so fpos shows that far
        // above the centre, e.g. 300 px higher on a 2000 px screen.
        Point fposPt = map.getProjection().toScreenLocation(fpos.getPosition());
        fposPt.set(fposPt.x, (int) (fposPt.y + ScreenMetrics.getScreenHeight() * 0.15));
        map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(fposPt)));
    }


    public void zoomTo(int zoom) {
        if (map == null) return;
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }


    /**
     * Screen distance in pixels; both positions must be non-null and the map ready, since toPoint
     * returns null otherwise. Points (0,0) and (30,40) give 50.
     */
    public double distancePixels(LatLng pos1, LatLng pos2) {
        Point pt1 = toPoint(pos1);
        Point pt2 = toPoint(pos2);

        return Math.hypot(pt1.x - pt2.x, pt1.y - pt2.y);
    }


    public void setCenterAfterZoom(boolean val) {
        centerAfterZoom = val;
    }


    public void setFpos(TrackPosition fpos) {
        this.fpos = fpos;
    }


    public void hide() {
        this.setVisibility(INVISIBLE);
    }

    /**
     * Only switches the map type to normal; the camera and zoom stay unchanged.
     */
    public void zoomToOverview() {
        if (map == null) return;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        invalidate();
    }

    /**
     * Only switches the map type to satellite; the camera and zoom stay unchanged.
     */
    public void zoomToDetail() {
        if (map == null) return;
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        invalidate();
    }

    public void zoomIn() {
        if (map == null) return;
        // With centerAfterZoom set, fpos must be non-null: the camera centres on it at the
        // truncated zoom plus one, e.g. 15.6 gives 16. Otherwise it zooms in one step around the
        // current centre.
        CameraUpdate update = centerAfterZoom ? CameraUpdateFactory.newLatLngZoom(fpos.getPosition(), getZoomLevel() + 1) : CameraUpdateFactory.zoomIn();
        map.moveCamera(update);
    }

    public void zoomOut() {
        if (map == null) return;
        // Same as zoomIn but one step out; with centerAfterZoom, zoom 15.6 gives 14 centred on
        // fpos.
        CameraUpdate update = centerAfterZoom ? CameraUpdateFactory.newLatLngZoom(fpos.getPosition(), getZoomLevel() - 1) : CameraUpdateFactory.zoomOut();
        map.moveCamera(update);
    }


    public void updateMarkers(LatLng vP, LatLng cP) {
        // Requires createMarkers to have run, so only after onMapReady; both markers are made
        // visible on each call.
        fposMarker.setPosition(vP);
        fposMarker.setVisible(true);
        centerMarker.setPosition(cP);
        centerMarker.setVisible(true);
    }


    public void show() {
        this.setVisibility(VISIBLE);
    }

    public void showMap() {
        show();
    }

    public void hideMap() {
        hide();
    }

    /**
     * Zoom buttons of the map itself, switched off in onMapReady (first UI setting set there).
     */
    public void enableZoomControls() {
        if (map == null) return;
        map.getUiSettings().setZoomControlsEnabled(true);
    }

    public void disableZoomControls() {
        if (map == null) return;
        map.getUiSettings().setZoomControlsEnabled(false);
    }
}
