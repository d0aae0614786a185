/*
 * Lets a cover item tell its adapter that its image has changed.
 */
package com.valdatia.trackdrive.archiv;

public interface DataChangeListener {

	void onDataChanged();
}
