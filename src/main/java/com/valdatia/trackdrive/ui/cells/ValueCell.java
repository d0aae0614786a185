package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Uses the speed label and tap but formats data.torques at the cursor index instead of a tracker
 * value.
 */
public class ValueCell extends BaseCell {

    public ValueCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().torqueUnit.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().torqueUnit.format(data.torques[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().torqueUnit.toggleUnit();
    }
}
