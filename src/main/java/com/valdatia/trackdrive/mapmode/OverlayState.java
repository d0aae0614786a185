/*
 * Idle mode that draws only a bitmap label with the overlay_label text and shows the idle button
 * layout. The menu button opens the host menu and the top button toggles the voice checkbox
 * preference and its icon; the remaining actions do nothing.
 */
package com.valdatia.trackdrive.mapmode;

import android.app.Activity;
import android.graphics.Canvas;

import app.prefs.PrefEntry.BoolPref;
import app.prefs.Prefs.GeneralPrefs;

import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.overlay.BitmapLabel;
import com.valdatia.trackdrive.overlay.Overlay;

public class OverlayState extends ViewMode
{
	/**
	 * Built once in the constructor from the activity's resources and drawn alone on every draw.
	 */
	Overlay label;

	public OverlayState(String name, ModeHost host, Activity act)
	{
		super(name, host);
		this.label = new BitmapLabel(act.getResources(), act.getString(StringRes.overlay_label));
	}

	@Override
	public void stopRecording()
	{}

	@Override
	public void startRecording()
	{}

	@Override
	public void resetTrack()
	{
		host.openMenu();
	}

	@Override
	public void resume()
	{}

	@Override
	public void draw(final Canvas c)
	{
		label.draw(c);
	}

	@Override
	public void activate()
	{
		host.getTextPanel().showIdleLayout();
	}

	@Override
	public void pauseRecording()
	{
		BoolPref pref = GeneralPrefs.voiceCheckbox;
		// Flips the stored preference and sets the top icon to the new value, matching what
		// showIdleLayout shows.
		if( pref.getValue() )
		{
			pref.setValue(false);
			host.getTextPanel().topButton.setImageResource(DrawableIds.checkbox_off);
		}
		else
		{
			pref.setValue(true);
			host.getTextPanel().topButton.setImageResource(DrawableIds.checkbox_on);
		}
	}

	@Override
	public void resumeRecording()
	{}

	@Override
	public boolean isMapMode()
	{
		return false;
	}
}
