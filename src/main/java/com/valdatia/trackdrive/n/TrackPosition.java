/*
 * Declares a current index and position among getCount points, plus adjustable start and end range
 * cursors.
 */
package com.valdatia.trackdrive.n;

import com.google.android.gms.maps.model.LatLng;
import com.valdatia.trackdrive.analysis.TrackCursor;

public interface TrackPosition {

	int getIndex();

	LatLng getPosition();

	void setStartIndex(int value);

	void setEndIndex(int value);

	TrackCursor getStartRange();

	TrackCursor getEndRange();

	int getCount();

}
