/*
 * Builds every overlay for one track session once, wires the shared cursors, map and index setter
 * into them, and hands them out through getters. The connection mode of the session's car decides
 * which value cells fill the primary and secondary cell groups, and the primary group is passed
 * into the replay view so its skin can show the same cells. Several getters return the same object
 * under a second name, so callers using different getters can share one overlay's state. pause()
 * casts fields back to the concrete classes set here, so those fields must keep those types.
 */
package com.valdatia.trackdrive.overlay;

import android.app.Activity;

import com.valdatia.trackdrive.TDMapView;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;
import com.valdatia.trackdrive.chart.TrackOverlay;
import com.valdatia.trackdrive.display.TripInfoPanel;
import com.valdatia.trackdrive.n.IndexSetter;
import com.valdatia.trackdrive.ui.cells.AverageCell;
import com.valdatia.trackdrive.ui.cells.AverageTotalCell;
import com.valdatia.trackdrive.ui.cells.BlankCell;
import com.valdatia.trackdrive.ui.cells.CellGroup;
import com.valdatia.trackdrive.ui.cells.ConsumptionCell;
import com.valdatia.trackdrive.ui.cells.ConsumptionTotalCell;
import com.valdatia.trackdrive.ui.cells.DeltaCell;
import com.valdatia.trackdrive.ui.cells.DistanceCell;
import com.valdatia.trackdrive.ui.cells.FuelCell;
import com.valdatia.trackdrive.ui.cells.FuelTotalCell;
import com.valdatia.trackdrive.ui.cells.MaxLabelCell;
import com.valdatia.trackdrive.ui.cells.MinCell;
import com.valdatia.trackdrive.ui.cells.OffsetCell;
import com.valdatia.trackdrive.ui.cells.RangeCell;
import com.valdatia.trackdrive.ui.cells.ResetCell;
import com.valdatia.trackdrive.ui.cells.ResetTimerCell;
import com.valdatia.trackdrive.ui.cells.SpeedCell;
import com.valdatia.trackdrive.ui.cells.SwitchCell;
import com.valdatia.trackdrive.ui.cells.TimerCell;
import com.valdatia.trackdrive.ui.cells.TrendCell;
import com.valdatia.trackdrive.ui.cells.ValueCell;

/**
 * 
 * Creates and links the different types of overlays and makes them
 * available through getters
 * 
 */

public class OverlayManager {

	Overlay titleOverlay;
	Overlay labelOverlay;
	Overlay infoLayer;
	Overlay recIndicator;

	/**
	 * Both are CellGroup instances chosen by connection mode; they stay null if the mode matches
	 * none of the switch cases.
	 */
	TouchOverlay2 primaryPanels;
	TouchOverlay2 secondaryPanels;

	TouchOverlay2 arrowPad;

	TouchOverlay2 leftPanel;
	TouchOverlay2 rightPanel;

	/**
	 * mapLayer is the ScreenOverlay that mapOverlay is built on, so the route overlay and the
	 * screen layer share one object.
	 */
	TouchOverlay2 mapLayer;
	TouchOverlay2 trackOverlay;
	TouchOverlay2 mapOverlay;
	TouchOverlay2 replayView;
	TouchOverlay2 zoomControl;


	public OverlayManager(IndexSetter indexSetter, Activity context, TDMapView map,
			TrackCursor leftCursor,
			TrackCursor rightCursor,
			TrackSession o) {

		titleOverlay = new InfoText(context.getString(StringRes.title));

		zoomControl = new ZoomControl(context,map);
		
		// mapLayer has to exist first because mapOverlay takes it as a constructor argument.
		mapLayer = new ScreenOverlay(indexSetter,o);
		mapOverlay = new MapRouteOverlay(((ScreenOverlay)mapLayer),map,o,leftCursor,rightCursor);

		// Each side panel follows its own cursor, while the chart, cells and replay view all
		// follow leftCursor only.
		leftPanel = new TouchOverlay(leftCursor);
		rightPanel = new TouchOverlay(rightCursor);
		labelOverlay = new ShadowTextOverlay(context.getString(StringRes.label));
		recIndicator = new RecIndicator();
		arrowPad = new ArrowPad(o);

		trackOverlay = new TrackOverlay(o,leftCursor,indexSetter,map);

		infoLayer = new TripInfoPanel(context,o);

		CellGroup sp;

		// PRO and UNI share the fullest set of ten cells per group; GPS and ELM get smaller sets,
		// and GPS also puts reset and switch cells in the primary group.
		switch (o.car.getConnectionMode()) {
		case PRO:
		case UNI:
			primaryPanels = new CellGroup(
					new ResetTimerCell(o,leftCursor),
					new AverageCell(o,leftCursor),
					new FuelCell(o,leftCursor),
					new ValueCell(o,leftCursor),
					new ConsumptionCell(o,leftCursor),
					new DeltaCell(o,leftCursor),
					new MinCell(o,leftCursor),
					new TrendCell(o,leftCursor),
					new RangeCell(o,leftCursor),
					new DistanceCell(o,leftCursor));
			
			sp = new CellGroup(
					new MaxLabelCell(o,leftCursor),
					new TimerCell(o,leftCursor),
					new AverageTotalCell(o,leftCursor),
					new FuelTotalCell(o,leftCursor),
					new SpeedCell(o,leftCursor),
					new ConsumptionTotalCell(o,leftCursor),
					new OffsetCell(o,leftCursor),
					new BlankCell(o,leftCursor),
					new ResetCell(o,leftCursor),
					new SwitchCell(o,leftCursor));
			secondaryPanels = sp;
			break;

		case GPS:
			primaryPanels = new CellGroup(
					new ResetTimerCell(o,leftCursor),
					new ConsumptionCell(o,leftCursor),
					new DeltaCell(o,leftCursor),
					new DistanceCell(o,leftCursor),

					new ResetCell(o,leftCursor),
					new SwitchCell(o,leftCursor));
			
			sp = new CellGroup(
					new MaxLabelCell(o,leftCursor),
					new BlankCell(o,leftCursor),
					new TimerCell(o,leftCursor),
					new ConsumptionTotalCell(o,leftCursor),
					new OffsetCell(o,leftCursor),
					new BlankCell(o,leftCursor),
					new ResetCell(o,leftCursor),
					new SwitchCell(o,leftCursor));
			secondaryPanels = sp;
			break;

		case ELM:
			primaryPanels = new CellGroup(
					new ResetTimerCell(o,leftCursor),
					new AverageCell(o,leftCursor),
					new ConsumptionCell(o,leftCursor),
					new DeltaCell(o,leftCursor),
					new MinCell(o,leftCursor),
					new TrendCell(o,leftCursor),
					new RangeCell(o,leftCursor),
					new DistanceCell(o,leftCursor));
			
			sp = new CellGroup(
					new MaxLabelCell(o,leftCursor),
					new TimerCell(o,leftCursor),
					new AverageTotalCell(o,leftCursor),
					new ConsumptionTotalCell(o,leftCursor),
					new OffsetCell(o,leftCursor),
					new BlankCell(o,leftCursor),
					new ResetCell(o,leftCursor),
					new SwitchCell(o,leftCursor));
			secondaryPanels = sp;
			break;
		}
		
		// replayView exists only for stored sessions and stays null otherwise. That is why
		// refreshReplay() and pause() check it.
		if (o.stored)
			replayView = new TrackView(primaryPanels,context, o, leftCursor);
	}

	/**
	 * Rebuilds the replay view's per-sample lap marker table; does nothing when the session is not
	 * stored.
	 */
	public void refreshReplay() {

		if (replayView != null) {
			((TrackView) replayView).loadLapMarkers();
		}

	}

	public Overlay getLabelOverlay() {
		return labelOverlay;
	}

	public TouchOverlay2 getMapOverlay() {
		return mapOverlay;
	}

	public TouchOverlay2 getMapLayer() {
		return mapLayer;
	}

	public TouchOverlay2 getLeftPanel() {
		return leftPanel;
	}

	public TouchOverlay2 getRightPanel() {
		return rightPanel;
	}

	public TouchOverlay2 getSecondaryPanels() {
		return secondaryPanels;
	}

	public TouchOverlay2 getPrimaryPanels() {
		return primaryPanels;
	}

	public Overlay getTitleOverlay() {
		return titleOverlay;
	}

	public TouchOverlay2 getArrowPad() {
		return arrowPad;
	}

	public TouchOverlay2 getTrackOverlay() {
		return trackOverlay;
	}

	public Overlay getRecIndicator() {
		return recIndicator;
	}

	public TouchOverlay2 getReplayView() {
		return replayView;
	}

	public Overlay getInfoLayer() {
		return infoLayer;
	}
	
	public TouchOverlay2 getZoomControl() {
		return zoomControl;
	}

	/** Die Route auf der Karte */
	public TouchOverlay2 getRouteOverlay() {
		// Same object as getMapOverlay().
		return mapOverlay;
	}

	/** Farbskala der Route; nur mit Fahrzeugdaten sinnvoll */
	public TouchOverlay2 getDataOverlay() {
		// getDataOverlay() and getScaleControl() both return mapLayer, the same object as
		// getMapLayer().
		return mapLayer;
	}

	/** Farbskala als Bedienelement: Antippen waehlt die Groesse */
	public TouchOverlay2 getScaleControl() {
		return mapLayer;
	}

	/** Greift den Cursor auf der Strecke */
	public TouchOverlay2 getPathOverlay() {
		// Same object as getLeftPanel().
		return leftPanel;
	}

	/** Werte-Zellen am Cursor */
	public TouchOverlay2 getInfoControl() {
		// Same object as getPrimaryPanels().
		return primaryPanels;
	}

	public Overlay getMarkerOverlay() {
		// Same object as getLabelOverlay().
		return labelOverlay;
	}

	/** Instrumente zur Videowiedergabe */
	public TouchOverlay2 getDefaultControl() {
		// Same object as getReplayView(), so it is null when the session is not stored.
		return replayView;
	}

	/** Pfeiltasten zum Verschieben der Strecke */
	public TouchOverlay2 getBackControl() {
		// Same object as getArrowPad().
		return arrowPad;
	}

	/** The chart with its zoom bar (series toggles and pickers) and zoom steps; Graph mode touches it */
	public TouchOverlay2 getZoomPanel() {
		// Same object as getTrackOverlay().
		return trackOverlay;
	}

			

	/**
	 * Releases the chart, then removes the replay view's skin listener when a replay view exists,
	 * then drops the screen layer's subscription.
	 */
	public void pause() {
		((TrackOverlay) trackOverlay).release();
		if (replayView != null) {
			((TrackView) replayView).unsubscribe();		
		}
		((ScreenOverlay) mapLayer).unsubscribe();
	}

}
