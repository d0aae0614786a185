package com.valdatia.trackdrive.ui.cells;

import android.graphics.Canvas;
import android.graphics.Rect;
import com.valdatia.trackdrive.overlay.TouchOverlay2;

/**
 * Views that displays a group of adjacent information boxes  ("cells") that are sized to fill the
 * screen's width.
 */
public class CellGroup extends TouchOverlay2 {

    private BaseCell[] cells;
    private BaseCell active = null;

    public CellGroup(BaseCell... cells) {
        this.cells = cells;
        // Lay out the cells with the correct widths
        int cellHeight = (int) (screenHeight * 0.15f);
        // count is a float so each edge is computed in float and truncated alone, letting cells
        // tile without gaps. Example: width 1000 with 3 cells gives edges 0, 333, 666, 1000.
        float count = cells.length;
        for (int i = 0; i < count; i++)
            cells[i].layout(new Rect((int) (i * screenWidth / count), 0,
                    (int) ((i + 1) * screenWidth / count), cellHeight));
    }

    @Override
    public void draw(Canvas c) {
        for (BaseCell cell : cells)
            cell.draw(c);
    }

    @Override
    public boolean onTouchDown(int x, int y) {
        // Find the cell that was touched
        for (BaseCell cell : cells)
            if (cell.onTouchDown(x, y)) {
                active = cell; // Save active cell for movement/up events
                return true;
            }
        return false;
    }

    @Override
    public boolean onTouchUp(int x, int y) {
        if (active != null) {
            // Try and take action for the touched cell
            active.onTouchUp(x, y);
            active = null; // Clear the active cell, as the event completed
        }
        // Returns false even when a cell acted on the up.
        return false;
    }

    @Override
    public void onTouchMove(int x, int y) {
        if (active != null)
            active.onTouchMove(x, y);
    }
}
