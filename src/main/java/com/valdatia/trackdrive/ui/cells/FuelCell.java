package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.powers at the cursor index with the fuel preference; a tap forwards to that
 * preference.
 */
public class FuelCell extends BaseCell {

    public FuelCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().fuel.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().fuel.format(data.powers[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().fuel.toggleUnit();
    }
}
