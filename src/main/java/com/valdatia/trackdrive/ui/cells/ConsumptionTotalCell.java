/*
 * Shows a whole-session figure in the gForceUnit preference, and BaseCell reads the label and
 * value again on each draw, so a unit toggle from a tap is picked up then.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Shares ConsumptionCell's label and tap but formats data.tracker.maxAbsAccelX, so the value ignores the
 * cursor index.
 */
public class ConsumptionTotalCell extends BaseCell {

    public ConsumptionTotalCell(TrackSession trackData,
                                TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().gForceUnit.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().gForceUnit.format(data.tracker.maxAbsAccelX);
    }

    @Override
    public void onPress() {
        // ConsumptionCell toggles and reads the same gForceUnit field from AppBase.getPrefs().
        AppBase.getPrefs().gForceUnit.toggleUnit();
    }
}
