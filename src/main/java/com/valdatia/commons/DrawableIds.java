/*
 * Exposes three ids from R.drawable as commons constants: button_confirm, hud_gruen and hud_rot.
 */
package com.valdatia.commons;

import com.valdatia.drivedeck.home.R;

public final class DrawableIds
{
    public static final int button_confirm = R.drawable.button_confirm;
    public static final int hud_gruen = R.drawable.hud_gruen;
    public static final int hud_rot = R.drawable.hud_rot;
}
