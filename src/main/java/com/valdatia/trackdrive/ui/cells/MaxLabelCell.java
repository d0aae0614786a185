/*
 * Draws the fixed word "max" as the big value text with an empty label above it, reading no
 * session data; a tap runs only BaseCell's click handling.
 */
package com.valdatia.trackdrive.ui.cells;

import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class MaxLabelCell extends BaseCell {

    public MaxLabelCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getValue() {
        return "max";
    }

    @Override
    public void onPress() {
    }
}
