package com.valdatia.commons.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdatia.commons.DrawableIds;

/**
 * ImageView zur Darstellung des Verbindungsstatus. Rot = nicht verbunden, Grün = verbunden
 */
public class HUDStatusView extends ImageView
{
	/**
	 * Layout attributes are not passed on. The view always starts red on the confirm-button
	 * background.
	 */
	public HUDStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		this(context);
	}

	public HUDStatusView(Context context, AttributeSet attrs)
	{
		this(context);
	}

	public HUDStatusView(Context context)
	{
		super(context);
		setImageResource(DrawableIds.hud_rot);
		setBackgroundResource(DrawableIds.button_confirm);
	}

	/**
	 * Setzt das grüne oder rote Statusbild.
	 * @param connectionOK
	 */
	public void setStatus(boolean connectionOK)
	{
		// true shows the green image and false the red one. There is no third state.
		if(connectionOK)
			setImageResource(DrawableIds.hud_gruen);
		else
			setImageResource(DrawableIds.hud_rot);
	}
}
