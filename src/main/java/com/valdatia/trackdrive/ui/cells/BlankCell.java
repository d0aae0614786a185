/*
 * Fills a slot in a CellGroup with only BaseCell's background and side lines, because both texts
 * are empty; a tap runs only BaseCell's click handling.
 */
package com.valdatia.trackdrive.ui.cells;

import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * An empty cell with no label, value or tap action.
 */
public class BlankCell extends BaseCell {

    public BlankCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public void onPress() {
    }
}
