/*
 * Re-exports four generated layout ids. multiLayout and multiLayoutLarge are separate resources,
 * so the calling code picks which one to inflate.
 */
package com.valdatia.zeiger;

import com.valdatia.drivedeck.home.R;

/**
 * Layouts der CoreDrive-Bildschirme.
 */
public final class Layouts
{
	public static final int activityLayout = R.layout.activityLayout;
	public static final int listItemLayout = R.layout.listItemLayout;
	public static final int multiLayout = R.layout.multiLayout;
	public static final int multiLayoutLarge = R.layout.multiLayoutLarge;
}
