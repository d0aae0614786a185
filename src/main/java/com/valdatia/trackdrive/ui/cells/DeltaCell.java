/*
 * Shows the accelY sample at the cursor index using the delta preference, with the sign placed in
 * the label; a tap toggles the delta unit.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class DeltaCell extends BaseCell {

    public DeltaCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        // Zero counts as positive: -2 gives "-", while 0 and 3 give "+". This reads the same index
        // as getValue, so the sign matches the shown sample.
        return (data.accelY[settings.getIndex()] < 0 ? "-" : "+") +
                AppBase.getPrefs().delta.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().delta.format(data.accelY[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().delta.toggleUnit();
    }
}
