package com.valdatia.trackdrive.analysis;

import android.graphics.Point;

import app.ui2.ScreenMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valdatia.trackdrive.TDMapView;

/**
 * Verschiebbarer Cursor auf der Streckenkarte.
 * Kapselt Marker, Treffererkennung, Positions-Sync mit dem Tracker und Snap-Fang.
 */
public class TrackCursor {

	/** Daten der geladenen Strecke */
	final TrackSession data;

	/** Marker auf der Google-Map */
	final Marker marker;

	/** Referenz auf die MapView fuer Koordinaten-Umrechnung */
	final TDMapView mapView;

	/** Trefferradius fuer die Beruehrungserkennung in Pixeln */
	final int hitRadius;

	/** aktueller Index auf der Strecke */
	private int position = 0;

	/** ob der Tracker mit bewegt werden soll */
	final boolean syncWithTrack;

	/** Callback bei Positionsaenderung */
	CursorListener listener;

	/**
	 * Wird aufgerufen wenn sich die Cursor-Position aendert.
	 */
	public interface CursorListener {
		/**
		 * Called after the marker and tracker are updated, with the index already clamped.
		 */
		void onCursorChanged(TrackCursor cursor);
	}

	/**
	 * @param data        geladene Streckendaten
	 * @param marker      Marker auf der Karte
	 * @param mapView     Referenz fuer Koordinaten-Umrechnung
	 * @param syncToggle  ob der Tracker mit synchronisiert wird
	 * @param listener    Callback bei Aenderung
	 */
	public TrackCursor(TrackSession data,
			Marker marker,
			TDMapView mapView,
			boolean syncToggle,
			CursorListener listener) {
		this.syncWithTrack = syncToggle;
		this.listener = listener;
		this.data = data;
		this.marker = marker;
		// The marker gets the route's start position up front, which matches position starting at
		// 0.
		marker.setPosition(data.route.getFirstPoint());
		this.mapView = mapView;
		// Five percent of ScreenMetrics.getScreenSize(), truncated; a value of 1920 gives 96
		// pixels.
		this.hitRadius = (int)(ScreenMetrics.getScreenSize() * 0.05);
	}

	// ------------------------------------------------------------------
	// Interner Helfer: Bereich pruefen und alles aktualisieren
	// ------------------------------------------------------------------

	/**
	 * Stellt sicher, dass der Cursor innerhalb des gueltigen Bereichs liegt.
	 * Aktualisiert den Marker, den Tracker-Sync und benachrichtigt den Listener.
	 */
	private void clampAndNotify() {
		// With no samples lastIndex is -1. The lower bound is checked second, so position still
		// ends at 0.
		int lastIndex = data.getSampleCount() - 1;
		if (position > lastIndex) {
			position = lastIndex;
		}
		if (position < 0) {
			position = 0;
		}
		if (marker != null) {
			marker.setPosition(getPosition());
		}
		// The tracker follows only when syncing was requested at construction.
		if (syncWithTrack) {
			data.tracker.computeStatsFrom(position);
		}
		// The listener runs last, so it sees the clamped index and the updated marker and tracker.
		if (listener != null) {
			listener.onCursorChanged(this);
		}
	}

	// ------------------------------------------------------------------
	// Treffererkennung
	// ------------------------------------------------------------------

	/**
	 * Prueft ob sich der Berührungspunkt innerhalb des Trefferbereichs des Cursors befindet.
	 *
	 * @param touchX x-Koordinate in Pixeln
	 * @param touchY y-Koordinate in Pixeln
	 * @return true wenn der Punkt den Cursor trifft
	 */
	public boolean isNear(int touchX, int touchY) {
		Point cursorPos = mapView.toPoint(marker.getPosition());
		// No screen point for the marker means no hit.
		if (cursorPos == null) {
			return false;
		}
		double distance = Math.hypot(touchX - cursorPos.x, touchY - cursorPos.y);
		// The comparison is strict, so a touch exactly hitRadius pixels away does not hit.
		return distance < hitRadius;
	}

	// ------------------------------------------------------------------
	// Positions-Abfrage
	// ------------------------------------------------------------------

	/**
	 * @return die aktuelle Position des Cursors als LatLng
	 */
	public LatLng getPosition() {
		return data.route.getPoint(position);
	}

	/**
	 * @return der aktuelle Index auf der Strecke
	 */
	public int getIndex() {
		return position;
	}

	// ------------------------------------------------------------------
	// Bewegung
	// ------------------------------------------------------------------

	/**
	 * Verschiebt den Cursor um {@code increment} Schritte und stellt sicher
	 * dass er innerhalb des gueltigen Bereichs bleibt.
	 * Aktualisiert anschliessend Marker, Tracker und Aufrufer.
	 *
	 * @param increment Anzahl der Schritte (positiv = vorwaerts, negativ = rueckwaerts)
	 */
	public void move(int increment) {
		// Any result outside the route is clamped, so a large step stops at the first or last
		// sample.
		position += increment;
		clampAndNotify();
	}

	/**
	 * Fang-Algorithmus: Sucht den Punkt auf der Strecke der dem Fingerkontakt am naechsten liegt
	 * und springt direkt dorthin.
	 *
	 * @param touchX x-Koordinate des Fingers
	 * @param touchY y-Koordinate des Fingers
	 */
	public void snapTo(float touchX, float touchY) {
		// -1 means no better sample yet. The current sample's distance is the baseline, so only
		// strictly closer samples win.
		int bestIndex = -1;
		int routeSize = data.getSampleCount();
		LatLng touchedLatLng = mapView.toLatLng(new Point((int)touchX, (int)touchY));
		double bestDistance = TDMapView.distanceMeters(touchedLatLng, data.route.getPoint(position));
		int offset = 1;

		// Suche rueckwaerts vom aktuellen Punkt
		while (true) {
			int candidateIndex = position - offset;
			if (candidateIndex < 0) {
				break;
			}
			double distance = TDMapView.distanceMeters(touchedLatLng, data.route.getPoint(candidateIndex));
			if (distance < bestDistance) {
				bestDistance = distance;
				bestIndex = candidateIndex;
			} else if (distance - bestDistance > 2.0) {
				break;
			}
			offset++;
		}

		// Falls nichts rueckwaerts gefunden: suche vorwaerts
		if (bestIndex < 0) {
			offset = 1;
			while (true) {
				int candidateIndex = position + offset;
				if (candidateIndex >= routeSize) {
					break;
				}
				double distance = TDMapView.distanceMeters(touchedLatLng, data.route.getPoint(candidateIndex));
				if (distance < bestDistance) {
					bestDistance = distance;
					bestIndex = candidateIndex;
				} else if (distance - bestDistance > 2.0) {
					break;
				}
				offset++;
			}
		}

		// Nothing is closer than the current sample, so cursor, marker, tracker and listener are
		// left alone.
		if (bestIndex == -1) {
			return;
		}
		setIndex(bestIndex);
	}

	/**
	 * Setzt die Cursor-Position direkt auf einen bestimmten Index.
	 *
	 * @param index neuer Index auf der Strecke
	 */
	public void setIndex(int index) {
		// Out-of-range indices are clamped. The listener is notified even when the index does not
		// change.
		position = index;
		clampAndNotify();
	}

	// ------------------------------------------------------------------
	// Sichtbarkeit
	// ------------------------------------------------------------------

	/**
	 * Blendet den Marker ein oder aus.
	 *
	 * @param visible true = sichtbar, false = unsichtbar
	 */
	public void setVisible(boolean visible) {
		marker.setVisible(visible);
	}
}
