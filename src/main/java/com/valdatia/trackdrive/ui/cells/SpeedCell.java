package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Reads data.tracker.maxTorque, so the value does not follow the cursor index. A tap forwards to speed.
 */
public class SpeedCell extends BaseCell {

    public SpeedCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().torqueUnit.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().torqueUnit.format(data.tracker.maxTorque);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().torqueUnit.toggleUnit();
    }
}
