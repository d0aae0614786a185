/*
 * Shows the gears sample at the cursor index, formatted by the dataFlagUnit preference, and takes
 * its label from that preference's getLabel method.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.gears at the cursor index with the trends preference. Taps do nothing.
 */
public class TrendCell extends BaseCell {

    public TrendCell(TrackSession trackData,
                     TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().dataFlagUnit.getLabel();
    }

    @Override
    public String getValue() {
        return AppBase.getPrefs().dataFlagUnit.format(data.gears[settings.getIndex()]);
    }

    /**
     * This is empty, so a tap changes no unit and BaseCell only runs its click handling.
     */
    @Override
    public void onPress() {
    }
}
