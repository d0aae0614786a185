/*
 * An ImageView that starts on the off image over a fixed background, with setStatus switching
 * between the on and off images.
 */
package com.valdatia.commons.hud;

import android.content.Context;
import android.widget.ImageView;

import app.car.Drawables;

/**
 * Shows a symbol with status off or on
 */
public class StatusIcon extends ImageView {

    public StatusIcon(Context context) {
        super(context);
        setImageResource(Drawables.STATUS_OFF);
        setBackgroundResource(Drawables.STATUS_BACKGROUND);
    }

    public void setStatus(boolean status) {
        setImageResource(status ? Drawables.STATUS_ON : Drawables.STATUS_OFF);
    }
}
