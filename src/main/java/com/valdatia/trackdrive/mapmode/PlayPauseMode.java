/*
 * Idle view mode that draws a bitmap label with the idle title instead of overlays. The pause
 * control toggles the voice preference and the reset control opens the host's menu, while the
 * other recording controls do nothing and it never reports recording.
 */
package com.valdatia.trackdrive.mapmode;

import android.app.Activity;
import android.graphics.Canvas;

import com.valdatia.trackdrive.DrawableIds;
import com.valdatia.trackdrive.StringRes;
import com.valdatia.trackdrive.overlay.BitmapLabel;

import app.prefs.PrefEntry;
import app.prefs.Prefs;

public class PlayPauseMode extends ViewMode {

	private BitmapLabel label;


	public PlayPauseMode(String label, ViewMode.ModeHost controller, Activity newAct) {
		super(label, controller);
		this.label = new BitmapLabel(newAct.getResources(),
				newAct.getString(StringRes.idleTitle));
	}

	@Override
	public void resume() {

	}

	@Override
	public void draw(Canvas canvas) {
		label.draw(canvas);
	}

	@Override
	public void stopRecording() {
		
	}

	@Override
	public void startRecording() {
		
	}

	@Override
	public void pauseRecording() {
		// BOOLEAN invertieren
		PrefEntry.BoolPref pref = Prefs.GeneralPrefs.voiceCheckbox;
		// The preference and the top button icon change together, so the icon always shows the
		// value just stored.
		if(pref.getValue()){
			pref.setValue(false);
			host.getTextPanel().topButton.setImageResource(DrawableIds.iconPrefOff);
		} else {
			pref.setValue(true);
			host.getTextPanel().topButton.setImageResource(DrawableIds.iconPrefOn);
		}
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void resumeRecording() {
		
	}

	@Override
	public void resetTrack() {
		host.openMenu();
	}

	@Override
	public void activate() {
		host.getTextPanel().showIdleLayout();
	}


}
