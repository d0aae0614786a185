/*
 * Shows the session's total duration. The text and the unit label both come from durationUnit,
 * given the same tracker.duration value, and a tap adds nothing beyond BaseCell's click handling.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class ResetCell extends BaseCell {

    public ResetCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().durationUnit.getTimeUnitLabel(data.tracker.duration);
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().durationUnit.formatDuration(data.tracker.duration);
    }

    @Override
    public void onPress() {
    }
}
