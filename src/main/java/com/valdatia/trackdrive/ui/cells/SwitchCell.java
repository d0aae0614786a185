/*
 * Shows tracker.sum through the switches preference, which also picks the label abbreviation from
 * that same sum. A tap toggles switches, the same preference that DistanceCell's tap toggles.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class SwitchCell extends BaseCell {

    public SwitchCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().switches.getDistanceAbbrev(data.tracker.sum);
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().switches.format(data.tracker.sum);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().switches.toggleUnit();
    }
}
