package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.accelX at the cursor index with the consumption preference; a tap forwards to
 * that same preference.
 */
public class ConsumptionCell extends BaseCell {

    public ConsumptionCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().gForceUnit.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().gForceUnit.format(data.accelX[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().gForceUnit.toggleUnit();
    }
}
