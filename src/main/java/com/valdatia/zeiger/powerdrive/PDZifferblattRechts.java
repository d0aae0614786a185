/*
 * Differs from ZifferblattRechts only in its needle. rebuildNeedle swaps in a ScaleDial, but only
 * once both style and drawRect exist.
 */
package com.valdatia.zeiger.powerdrive;

import android.content.Context;
import android.util.AttributeSet;

import com.valdatia.zeiger.zifferblatt.ZifferblattRechts;

public class PDZifferblattRechts extends ZifferblattRechts {

    public PDZifferblattRechts(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void rebuildNeedle() {
        if (style != null && drawRect != null) needle = new ScaleDial(getContext(), style, drawRect, data);
    }
}
