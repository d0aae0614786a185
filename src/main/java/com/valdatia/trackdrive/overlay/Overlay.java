/*
 * Base for everything drawn over the map: subclasses get the screen size read when the object is
 * built and implement draw().
 */
package com.valdatia.trackdrive.overlay;

import android.graphics.Canvas;

import app.ui2.ScreenMetrics;

public abstract class Overlay {
	
	protected final int screenWidth = ScreenMetrics.getWidth();
	protected final int screenHeight = ScreenMetrics.getHeight();
	
	public abstract void draw(Canvas canvas);
}
