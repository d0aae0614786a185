/*
 * Re-exports the generated string id of the banner message.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Texte der CoreDrive-Bildschirme.
 */
public final class Strings
{
	public static final int bannerMessage = R.string.bannerMessage;
}
