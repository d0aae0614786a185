package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.tracker.maxSpeed with the timer preference, independent of the cursor index; a tap
 * forwards there.
 */
public class TimerCell extends BaseCell {

    public TimerCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().timer.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().timer.format(data.tracker.maxSpeed);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().timer.toggleUnit();
    }
}
