package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class RangeCell extends BaseCell {

    public RangeCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().range.getSymbol();
    }

    @Override
    public String getValue() {
        // Both arrays are read at the same cursor index, and range receives consumptions first,
        // then fuelFlows.
        return AppBase.getPrefs().range.formatEfficiency(data.consumptions[settings.getIndex()],
                data.fuelFlows[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().range.cycleUnit();
    }
}
