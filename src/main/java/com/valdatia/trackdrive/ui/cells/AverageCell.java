/*
 * Supplies the text that BaseCell draws by reading one rpms sample at the index the cursor
 * reports, so the value changes as the cursor moves.
 */
package com.valdatia.trackdrive.ui.cells;

import app.lifecycle.AppBase;
import com.valdatia.trackdrive.analysis.TrackCursor;
import com.valdatia.trackdrive.analysis.TrackSession;

/**
 * Formats data.rpms at the cursor index with the averages preference; taps do nothing.
 */
public class AverageCell extends BaseCell {

    public AverageCell(TrackSession trackData, TrackCursor controller) {
        super(trackData, controller);
    }

    @Override
    public String getLabel() {
        return AppBase.getPrefs().averages.getUnit();
    }

    @Override
    public String getValue() {
        // settings.getIndex() must be a valid index into data.rpms, or this throws
        // ArrayIndexOutOfBoundsException during draw.
        return AppBase.getPrefs().averages.format(data.rpms[settings.getIndex()]);
    }

    @Override
    public void onPress() {
    }
}
