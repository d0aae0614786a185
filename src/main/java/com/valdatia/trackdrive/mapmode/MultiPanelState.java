/*
 * Replay mode that drives the settings' video player and lays touch panels over it. When the map
 * is visible, touches go first to the zoom and scale controls. A press no control takes flips
 * touchActive, which shows the playback slider, and an idle timer hides the slider four seconds
 * after the last release. The control that took a press receives all its moves and its release.
 * activate attaches this state as player listener, seeks to the end and plays; onPlay and onPause
 * keep the left button icon in step.
 */
package com.valdatia.trackdrive.mapmode;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import app.lifecycle.AppBase;

import app.ui2.Analytics;
import app.ui2.DialogUtils;

import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.overlay.Overlay;
import com.valdatia.trackdrive.overlay.PlaybackSlider;
import com.valdatia.trackdrive.overlay.TouchOverlay2;
import com.valdatia.trackdrive.video.VideoPlayer.PlaybackListener;

import java.util.ArrayList;

/** Modus mit Wiedergabe-Steuerung über Touch-Panels. */
public class MultiPanelState extends ViewMode implements PlaybackListener
{
	/** Touch-Panels */
	TouchOverlay2 defaultControl, altControl, scaleControl, zoomControl, activeTarget;
	/**
	 * Drawn in list order while the map is visible: path, track, scale, then zoom.
	 */
	ArrayList<Overlay> controls;

	public MultiPanelState(String name, ModeHost host)
	{
		super(name, host);

		defaultControl = host.getRoute().getDefaultControl();
		// A new slider is built for this state, while the other panels come from the host's route.
		altControl = new PlaybackSlider(host.getSettings(), host);
		scaleControl = host.getRoute().getScaleControl();
		zoomControl = host.getRoute().getZoomControl();

		controls = new ArrayList<Overlay>();
		controls.add(host.getRoute().getPathOverlay());
		controls.add(host.getRoute().getTrackOverlay());
		controls.add(scaleControl);
		controls.add(zoomControl);
	}

	@Override
	public void stopRecording()
	{
		host.getSettings().player.stopPlayback();
	}

	@Override
	public void startRecording()
	{
		// Toggling the map works only with both gpsOnly and mapToggle; otherwise a message
		// explains why, the disabled one for gpsOnly alone and the unavailable one without
		// gpsOnly.
		if( host.getSettings().gpsOnly && host.getSettings().mapToggle )
		{
			if( host.getMapView().getVisibility() != View.VISIBLE )
			{
				host.getMapView().showMap();
				host.getTextPanel().fourthButton.setText(StringRes.label_map_visible);
			}
			else
			{
				host.getMapView().hideMap();
				host.getTextPanel().fourthButton.setText(StringRes.label_map_hidden);
			}
		}
		else
		{
			if( host.getSettings().gpsOnly ) DialogUtils.showMessage(AppBase.getAppContext(), AppBase
					.getAppContext().getString(StringRes.msg_map_toggle_disabled));
			else DialogUtils.showMessage(AppBase.getAppContext(), AppBase.getAppContext().getString(
					StringRes.msg_map_toggle_unavailable));
		}
	}

	@Override
	public void resetTrack()
	{
		sendHostCommand(4);
	}

	// USER INTERACTION

	boolean touchActive = false;
	/**
	 * Message 0 clears touchActive; it is posted on release and removed on each press, so a new
	 * press keeps the slider up.
	 */
	Handler idleTimer = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			touchActive = false;
		}
	};

	@Override
	public boolean dispatchTouch(final MotionEvent ev)
	{
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		// press
		if( ev.getAction() == MotionEvent.ACTION_DOWN )
		{
			// Drops a pending timeout so the slider is not hidden in the middle of a gesture.
			idleTimer.removeMessages(0);

			if( host.getMapView().getVisibility() == View.VISIBLE )
			{
				if( zoomControl.onTouchDown(x, y) )
				{
					activeTarget = zoomControl;
					return true;
				}
				else if( scaleControl.onTouchDown(x, y) )
				{
					activeTarget = scaleControl;
					return true;
				}
				else
				{
					// While the slider is up, a press outside it hides the slider again.
					if( touchActive )
					{
						if( altControl.onTouchDown(x, y) )
						{
							activeTarget = altControl;
							return true;
						}
						else
						{
							touchActive = false;
							return true;
						}
					}
					else
					{
						touchActive = true;
						return true;
					}
				}
			}
			else
			{
				if( touchActive )
				{
					if( altControl.onTouchDown(x, y) )
					{
						activeTarget = altControl;
						return true;
					}
					else
					{
						touchActive = false;
						return true;
					}
				}
				else
				{
					// With the map hidden and no slider, the default panel gets the first chance.
					// For example, a tap it declines sets touchActive, the release posts the 4000
					// ms timeout, and the slider disappears four seconds later unless another
					// press comes.
					if( defaultControl.onTouchDown(x, y) )
					{
						activeTarget = defaultControl;
						return true;
					}
					else
					{
						touchActive = true;
						return true;
					}
				}
			}
		}
		else if( activeTarget != null && ev.getAction() == MotionEvent.ACTION_MOVE )
		{
			// Moves go only to the control that took the press; without one, moves fall to the
			// last branch.
			activeTarget.onTouchMove(x, y);
			return true;
		}
		else if( activeTarget != null && ev.getAction() == MotionEvent.ACTION_UP )
		{
			// onTouchUp reports whether the control changed something, and only then is a click
			// logged.
			boolean hasScaled = activeTarget.onTouchUp(x, y);
			if( hasScaled ) Analytics.logClick();

			if( touchActive ) idleTimer.sendEmptyMessageDelayed(0, 4000);
			activeTarget = null;
		}
		else
		{
			// Every event without an active target, including each move, posts another timeout;
			// the next press removes them all.
			if( touchActive ) idleTimer.sendEmptyMessageDelayed(0, 4000);
		}
		// Every event is consumed, so none reaches the views below.
		return true;
	}

	// ACTIVITIES
	@Override
	public void resume()
	{
		idleTimer.removeMessages(0);
		// Leaving the replay pauses the video (activate plays it) and detaches this state as
		// playback listener; activate attaches it again.
		host.getSettings().player.pause();
		host.getSettings().player.setListener(null);

		host.getMapView().showMap();
		host.getTextPanel().showMapLayout();

		host.getGestureLayer().setEnabled(false);
		host.getMapView().disableZoomControls();

	}

	@Override
	public void draw(Canvas c)
	{
		if( host.getMapView().getVisibility() == View.VISIBLE )
		{
			// The map's zoom controls are switched off again on every draw while the map shows.
			host.getMapView().disableZoomControls();
			for( Overlay ov : controls )
			{
				ov.draw(c);
			}
			if( touchActive ) altControl.draw(c);
		}
		else
		{
			if( touchActive ) altControl.draw(c);
			else defaultControl.draw(c);
		}
	}

	@Override
	public void activate()
	{
		host.getTextPanel().showZoomLayout();
		host.getMapView().hideMap();
		host.getSettings().player.setListener(this);
		// The listener is set before play, so onPlay can update the left icon when playback
		// starts.
		host.getSettings().player.seekEnd();

		// The slider starts hidden on each activation.
		touchActive = false;

		host.getGestureLayer().setEnabled(true);
		host.getSettings().player.play();
	}

	@Override
	public void pauseRecording()
	{
		host.getSettings().player.pause();
	}

	@Override
	public void resumeRecording()
	{
		// Jumps back to the start; the right button and the second tab reach this.
		host.getSettings().player.seekStart();
	}

	@Override
	public boolean isMapMode()
	{
		return true;
	}

	@Override
	public void onPlay()
	{
		host.getTextPanel().setLeftIconOn();
	}

	@Override
	public void onPause()
	{
		host.getTextPanel().setLeftIconOff();
	}
}
