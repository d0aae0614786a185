/*
 * Exposes the flash screen's text view id from R.id as a package constant.
 */
package com.valdatia.cardataservice.flash;

import com.valdatia.drivedeck.home.R;

/**
 * View ids of the firmware flash screen.
 */
public final class ResIds {
    public static final int flash_text = R.id.flash_text;
}
