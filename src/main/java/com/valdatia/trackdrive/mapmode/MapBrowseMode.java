package com.valdatia.trackdrive.mapmode;

import android.view.MotionEvent;

import app.ui2.Analytics;

import com.valdatia.trackdrive.RunData;
import com.valdatia.trackdrive.overlay.MapRouteOverlay;

/**
 * Browse mode over a recorded route. A tap that no overlay consumed and that stayed within
 * touchSlop sends host command 3.
 */
public final class MapBrowseMode extends ViewMode {
	/** Routendarstellung */
	MapRouteOverlay routeOverlay;

	/** Referenzen zum Filterung von Drags vs. Clicks */
	boolean dragging;
	int downX, downY;

	/** Wird in resumeRecording auf false gesetzt; das naechste resume wird dann uebersprungen */
	private boolean skipNextResume = true;

	public MapBrowseMode(String label, ModeHost controller) {
		super(label, controller);

		routeOverlay = (MapRouteOverlay) controller.getRoute().getMapOverlay();

		addTouchOverlay(controller.getRoute().getLeftPanel());
		addTouchOverlay(controller.getRoute().getRightPanel());

		addOverlay(controller.getRoute().getTitleOverlay());
		
		// The recording indicator is only added for sessions that are not stored.
		if(!controller.getSettings().stored){
			addOverlay(controller.getRoute().getRecIndicator());
		}


		addTouchOverlay(controller.getRoute().getSecondaryPanels());
		addTouchOverlay(controller.getRoute().getZoomControl());
	}

	@Override
	public void resume() {
		// After resumeRecording cleared the flag, this call only restores it and leaves the map
		// state unchanged.
		if (!skipNextResume){
			skipNextResume = true;
			return;
		}
		host.getMapView().setCenterAfterZoom(false);

		routeOverlay.hideRoute();

		host.getEndRange().setVisible(false);
		host.getStartRange().setVisible(false);
	}

	@Override
	public boolean dispatchTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (super.dispatchTouch(event)){
				return true;
			}

			/* Set drag flags */
			downX = (int) event.getX();
			downY = (int) event.getY();
			dragging = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (dragging) {
				// Manhattan distance from the down point. For example, 10 px right and 20 px down
				// gives 30. Once it exceeds touchSlop, dragging becomes false and lifting the
				// finger no longer sends command 3.
				int diff =
						(int) (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY));
				if (diff > touchSlop) {
					dragging = false;
				}
			}
			
			if (super.dispatchTouch(event)){
				// A move consumed by a captured overlay re-applies the host's current index and
				// count to the session.
				host.getSettings().applyOffset(host.getIndex(), host.getCount());
				return true;
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (!super.dispatchTouch(event)) {
				/*
				 * Click wasn't consumed by an overlay
				 */
				if (dragging) {
					sendHostCommand(3);
				}
			} else {
				/* Something has changed */
				routeOverlay.updateRoute();
			}

		}

		// After an up, the first base call has already cleared the capture, so this call returns
		// false.
		return super.dispatchTouch(event);
	}

	@Override
	public void stopRecording() {
		showWarning();
	}

	@Override
	public void startRecording() {
		host.setIndex(RunData.MAP_EVENT);
	}

	@Override
	public void pauseRecording() {
		sendHostCommand(6);
	}

	@Override
	public void resumeRecording() {
		// Makes the next resume() return early.
		skipNextResume = false;
		setPlaybackFlag(true);
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void resetTrack() {
		sendHostCommand(4);
	}

	@Override
	public void activate() {
		host.getMapView().setCenterAfterZoom(true);
		host.getTextPanel().showMapLayout();
		routeOverlay.showPositionMarker();

		// Redraws the range between the current start and end cursors.
		routeOverlay.updateRoute();

		// reselect current seek index; after updateRoute, whose reordering of the cursors resets
		// the stats to the way from the start
		host.getSettings().applyOffset(host.getIndex(), host.getCount());

		host.getEndRange().setVisible(true);
		host.getStartRange().setVisible(true);
	}

	@Override
	public void deactivate() {
		sendHostCommand(4);
		Analytics.trackClick();
		
	}
}
