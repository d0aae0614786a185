/*
 * Shows the throttles sample at the cursor index, labelled and formatted through the slopeUnits
 * preference. onPress is empty, so a tap leaves the unit unchanged and only BaseCell's click
 * handling runs.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.throttles at the cursor index with the minMax preference; taps do nothing.
 */
public class MinCell extends BaseCell {

    public MinCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().slopeUnits.getUnit();
    }

    @Override
    public String getValue() {
        // The index is read again on each draw.
        return AppBase.getPrefs().slopeUnits.format(data.throttles[settings.getIndex()]);
    }

    @Override
    public void onPress() {
    }
}
