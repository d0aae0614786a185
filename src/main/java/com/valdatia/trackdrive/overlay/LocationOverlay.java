/*
 * Draws the live position on a Google map. Once the map is ready it adds a polyline for the driven
 * path and a hidden heading marker. Each updatePosition call extends the path, moves and rotates
 * the marker, may adjust the zoom by speed, and recenters the map.
 */
package com.valdatia.trackdrive.overlay;

import android.location.Location;

import app.lifecycle.AppBase;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valdatia.trackdrive.ColorIds;
import com.valdatia.trackdrive.DisplayStyles;
import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.TrackDriveV2;
import app.ui2.ScreenMetrics;

import java.util.List;

public class LocationOverlay implements OnMapReadyCallback {
	TDMapView mapView;

	int routeColor;

	Polyline positionMarker;
	
	Marker headingMarker;

	public LocationOverlay(TDMapView mapView) {
		routeColor = AppBase.getAppContext().getResources().getColor(ColorIds.routeColor);

		this.mapView = mapView;

		this.mapView.addReadyCallback(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		PolylineOptions marker = new PolylineOptions();
		marker.color(routeColor);
		marker.width(ScreenMetrics.getScreenSize() * 0.01f);
		marker.zIndex(1);

		// Both map objects stay null until onMapReady, so updatePosition checks each before use
		// and before then only moves the map.
		positionMarker = googleMap.addPolyline(marker);
		
		headingMarker = googleMap.addMarker(new MarkerOptions().
				icon(BitmapDescriptorFactory.fromBitmap(DisplayStyles.headingBitmap)).
				position(new LatLng(0, 0))
				.visible(false));
	}
	
	public void updatePosition(Location location) {
		final LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

		if (positionMarker != null) {
			// The point list is read, extended and written back with setPoints, which is what
			// changes the drawn line.
			List<LatLng> points = positionMarker.getPoints();
			points.add(latlng);
			positionMarker.setPoints(points);
		}
		
		if(headingMarker != null){
			headingMarker.setVisible(true);
			headingMarker.setPosition(latlng);
			headingMarker.setRotation(location.getBearing());
		}

		// Speed is in metres per second, so 3.6 converts it to km/h. 25 m/s gives 90 km/h, which
		// keeps zoom 17 but steps zoom 18 out to 17; zoom levels other than 16 to 18 are never
		// changed here.
		float tempo = location.getSpeed() * 3.6f;
		if (TrackDriveV2.firstStart) {
			int z = mapView.getZoomLevel();
			switch (z) {
				case 16:
					if (tempo < 150) {
						mapView.zoomTo(z + 1);
					}
					break;
				case 17:
					if (tempo < 70) {
						mapView.zoomTo(z + 1);
					} else if (tempo > 160) {
						mapView.zoomTo(z - 1);
					}
					break;
				case 18:
					if (tempo > 80) {
						mapView.zoomTo(z - 1);
					}
					break;
			}
		}

		mapView.moveTo(latlng);
	}
}
