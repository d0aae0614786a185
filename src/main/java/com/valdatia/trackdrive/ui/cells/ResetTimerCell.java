package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Shares TimerCell's label and tap but formats data.speeds at the cursor index instead of a
 * tracker value.
 */
public class ResetTimerCell extends BaseCell {

    public ResetTimerCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().timer.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().timer.format(data.speeds[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().timer.toggleUnit();
    }
}
