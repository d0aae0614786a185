/*
 * Exposes the firmware flash screen's layout id, copied from R.layout, as a constant.
 */
package com.valdatia.cardataservice.flash;

import com.valdatia.drivedeck.home.R;

/**
 * Layout of the firmware flash screen.
 */
public final class ResLayouts {
    public static final int flash_activity = R.layout.flash_activity;
}
