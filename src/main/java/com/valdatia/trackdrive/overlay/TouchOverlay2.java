/*
 * Adds touch handling to an overlay: down and up return whether the overlay took the touch, while
 * move returns nothing.
 */
package com.valdatia.trackdrive.overlay;

public abstract class TouchOverlay2 extends Overlay {
	
	public abstract boolean onTouchDown(int x, int y);
	
	public abstract void onTouchMove(int x, int y);
	
	public abstract boolean onTouchUp(int x, int y);
	
}
