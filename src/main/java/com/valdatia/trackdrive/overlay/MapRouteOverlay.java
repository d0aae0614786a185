/*
 * Draws a recorded route onto a Google map rather than the canvas: a colored polyline between two
 * track cursors, a gray polyline of all recorded positions, and per-gauge tile overlays kept in a
 * cache. The map arrives through onMapReady, which must happen before updateRoute or
 * showPositionMarker add lines. Map readiness and changes of the color choice preference both
 * re-run updateSelection, which shows the tiles for the gauge the ScreenOverlay model currently
 * selects. The touch callbacks consume nothing and draw is empty.
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import app.lifecycle.AppBase;
import app.prefs.PrefEntry;
import app.prefs.Prefs;
import app.ui2.ScreenMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.map.tiles.RouteTileProvider;
import com.valdatia.trackdrive.gauges.Gauge;

import java.util.HashMap;

/**
 * Zeichen der Route
 * 
 */
public class MapRouteOverlay extends TouchOverlay2 implements OnMapReadyCallback, PrefEntry.PrefListener {

	private final TDMapView mapView;
	private final TrackSession routeData;

	private final ScreenOverlay model;

	GoogleMap googleMap;

	TrackCursor startIndex, endIndex;

	Polyline routePolyline, positionMarker;

	TileOverlay selectedPolyline;

	/** Speicher fuer gefaerbte Tile-Overlays */
	HashMap<Gauge, TileOverlay> polylineCache = new HashMap<Gauge, TileOverlay>();

	int routeColor;

	public MapRouteOverlay(ScreenOverlay model, TDMapView mapView, TrackSession session,
			TrackCursor start, TrackCursor end) {
		this.model = model;

		routeColor = AppBase.getAppContext().getResources().getColor(ColorIds.routeColor);

		/* store session reference */
		this.mapView = mapView;
		routeData = session;

		this.startIndex = start;
		this.endIndex = end;

		this.mapView.addReadyCallback(this);
		Prefs.TdPrefs.farbwahl.addListener(this);
	}

	@Override
	public void draw(Canvas c) {

	}

	/**
	 * Findet im Bereich um (x,y) herum die naechste Position auf der Route
	 */
	public int findNearestPoint(int x, int y) {
		if (routeData == null || mapView == null)
			return -1;

		double minDist = Double.MAX_VALUE;

		LatLng touch = mapView.toLatLng(new Point(x, y));

		int min = 0, max = 0, bestIndex = -1;
		LatLng bestPos = null;

		int zoomLevel = mapView.getZoomLevel();
		int modify = 1;

		// Farther out than zoom 17 the route is sampled more sparsely, each level below 17
		// doubling the step. Zoom 15 gives 2^2 = 4 and checks every fourth point, while zoom 17 or
		// closer checks every point.
		int zoomAdjustment = 17 - zoomLevel;
		if (zoomAdjustment > 0)
			modify = (int) Math.pow(2, zoomAdjustment);

		min = routeData.route.getFirstIndex();
		max = routeData.route.getLastIndex();

		/* Consider every modify-th point of the route */
		for (int i = min; i < max; i += modify) {
			LatLng point = routeData.route.getPoint(i);

			double m = TDMapView.distanceMeters(touch, point);
			// Using <= keeps the later of equally near points.
			if (m <= minDist) {
				minDist = m;
				bestPos = point;
				bestIndex = i;
			}
		}

		// With no sampled point, or a nearest point farther than 5% of the screen size in pixels
		// from the touch, the result is -1.
		if (bestPos == null)
			/* No best position found */
			return -1;

		/* Threshold value for touch distance */
		if ((int) mapView.distancePixels(bestPos, touch) < ScreenMetrics.getScreenSize() * 0.05)
			return bestIndex;

		return -1;
	}

	public void updateRoute() {
		/* First delete the present polyline */
		if (routePolyline != null)
			routePolyline.remove();

		// The cursors may have been moved past each other. Swapping their indices keeps the loop
		// ascending, so start 40 and end 10 become 10 and 40, and the line gets the 31 points 10
		// to 40, both ends included.
		if (startIndex.getIndex() > endIndex.getIndex()) {
			/* Exchange start and end index */
			int temp = endIndex.getIndex();
			endIndex.setIndex(startIndex.getIndex());
			startIndex.setIndex(temp);
		}

		/* Create new polyline */
		PolylineOptions route = new PolylineOptions();
		route.color(routeColor);
		route.width(ScreenMetrics.getScreenSize() * 0.01f);
		route.zIndex(1);

		/* Add the route points between start and end */
		for (int i = startIndex.getIndex(); i <= endIndex.getIndex(); i++) {
			route.add(routeData.route.getPoint(i));
		}

		routePolyline = googleMap.addPolyline(route);
	}

	@Override
	public boolean onTouchDown(int x, int y) {
		return false;
	}

	@Override
	public void onTouchMove(int x, int y) {
	}

	@Override
	public boolean onTouchUp(int x, int y) {
		return false;
	}

	public void hideRoute() {
		selectedPolyline.setVisible(true);
		if (positionMarker != null)
			positionMarker.setVisible(false);
		if (routePolyline != null)
			routePolyline.setVisible(false);
	}

	public void updateSelection() {
		// Tile overlays are only built for finished sessions; before that the current selection
		// stays as it is.
		if (!routeData.finished)
			return;

		if (selectedPolyline != null)
			selectedPolyline.setVisible(false);

		Gauge currentGauge = model.getCurrentView();

		// Each gauge gets one tile overlay that is kept and only toggled afterwards, so switching
		// back to a gauge reuses its tiles instead of adding another overlay.
		if (polylineCache.containsKey(currentGauge)) {
			selectedPolyline = polylineCache.get(currentGauge);
			selectedPolyline.setVisible(true);
		} else {

			/* Create new tile overlay */
			selectedPolyline =
					googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(
							new RouteTileProvider(routeData, currentGauge)));

			polylineCache.put(currentGauge, selectedPolyline);
		}

	}

	public void showPositionMarker() {
		selectedPolyline.setVisible(false);
		// The gray polyline of all positions is built once, skipping null entries, and sits at
		// zIndex 0 below the route line at zIndex 1.
		if (positionMarker == null) {
			PolylineOptions route = new PolylineOptions();
			route.color(Color.LTGRAY);
			route.width(10);
			route.zIndex(0);

			for (LatLng point : routeData.positions) if (point != null) route.add(point);

			positionMarker = googleMap.addPolyline(route);
		}

		positionMarker.setVisible(true);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		updateSelection();
	}

	@Override
	public void onChanged(PrefEntry pref) {
		updateSelection();
	}
}
