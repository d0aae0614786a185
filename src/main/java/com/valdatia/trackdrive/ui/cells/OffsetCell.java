/*
 * Shows whichever accelY extreme over the session has the larger magnitude, with the sign in the
 * label and the value formatted by the delta preference; a tap toggles that unit.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class OffsetCell extends BaseCell {

    public OffsetCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        // The side with the larger magnitude wins, and a tie picks maxAccelY with "+". Example: minAccelY
        // -5, maxAccelY 3 gives "-".
        return (-data.tracker.minAccelY > data.tracker.maxAccelY ? "-" : "+") +
                AppBase.getPrefs().delta.getUnit();
    }

    @Override
    public String getValue() {
        // This uses the same comparison as getLabel, so the sign and the value come from the same
        // side. With minAccelY -4 and maxAccelY 4 the tie formats maxAccelY.
        if (-data.tracker.minAccelY > data.tracker.maxAccelY)
            return AppBase.getPrefs().delta.format(data.tracker.minAccelY);
        return AppBase.getPrefs().delta.format(data.tracker.maxAccelY);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().delta.toggleUnit();
    }
}
