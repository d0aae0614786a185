package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class OffsetCell extends BaseCell {

    public OffsetCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        // The side with the larger magnitude wins, and a tie picks maxN with "+". Example: minN
        // -5, maxN 3 gives "-".
        return (-data.tracker.minN > data.tracker.maxN ? "-" : "+") +
                AppBase.getPrefs().delta.getUnit();
    }

    @Override
    public String getValue() {
        if (-data.tracker.minN > data.tracker.maxN)
            return AppBase.getPrefs().delta.format(data.tracker.minN);
        return AppBase.getPrefs().delta.format(data.tracker.maxN);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().delta.toggleUnit();
    }
}
