package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Uses the averages label with data.tracker.maxRpm, independent of the cursor index; taps do
 * nothing.
 */
public class AverageTotalCell extends BaseCell {

    public AverageTotalCell(TrackSession trackData,
                            TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().averages.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().averages.format(data.tracker.maxRpm);
    }

    @Override
    public void onPress() {
    }
}
