/*
 * Gives a session-wide fuel figure that stays fixed while the cursor moves, because it reads a
 * tracker field instead of a per-sample array; the label and value come from the fuel preference
 * on each draw.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Shares FuelCell's label and tap but formats data.tracker.maxPower, independent of the cursor index.
 */
public class FuelTotalCell extends BaseCell {

    public FuelTotalCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().fuel.getUnit();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().fuel.format(data.tracker.maxPower);
    }

    @Override
    public void onPress() {
        // FuelCell reads and toggles the same fuel field from AppBase.getPrefs().
        AppBase.getPrefs().fuel.toggleUnit();
    }
}
