package com.valdatia.basic.views.auswahl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Panel of selection tiles laid out in a grid of equal cells.
 */
public class AuswahlPanel extends LinearLayout
{
    public AuswahlPanel(Context context)
    {
        this(context, null);
    }

    public AuswahlPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Puts the items into two rows, the first half in the upper row (for 8 items: 4 and 4). With
     * an odd count the lower row ends with an empty cell.
     */
    public void setTwoRows(PanelItem[] items)
    {
        // The rows give up their tiles first, so the same tiles can be laid out again.
        for (int row = 0; row < getChildCount(); row++)
            ((LinearLayout) getChildAt(row)).removeAllViews();
        removeAllViews();
        int perRow = (items.length + 1) / 2;
        for (int row = 0; row < 2; row++)
        {
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < perRow; column++)
            {
                int index = row * perRow + column;
                View cell = index < items.length ? items[index] : new View(getContext());
                rowLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
