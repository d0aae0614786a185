/*
 * Shows the altitudes sample at the cursor index, with its label and format from the altitudeUnit
 * preference; a tap toggles the switches preference, which SwitchCell also reads and toggles.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

public class DistanceCell extends BaseCell {

    public DistanceCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().altitudeUnit.getUnit();
    }

    @Override
    public String getValue() {
        // The index is fetched on each draw, so the value follows the cursor without any update
        // call here.
        return AppBase.getPrefs().altitudeUnit.format(data.altitudes[settings.getIndex()]);
    }

    @Override
    public void onPress() {
        AppBase.getPrefs().switches.toggleUnit();
    }
}
