/*
 * An IconPref that uses the preference_pfeil row layout and also reads a resource id (styleable
 * index 1) and an arrow flag (index 2). The resource id is exposed through getResourceId. When
 * bound, the title gets MenuActivity.textSizeScale. MenuActivity attaches a PfeilClickListener to
 * each such entry and sets its summary on resume.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;

// Preference mit Pfeil
public class PfeilPref extends IconPref {
    private int resourceId;
    private boolean showArrow;

    public PfeilPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PfeilPref(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, 0);

        // Replaces the preference_icon layout set by IconPref's constructor, which runs first; the
        // icon is still shown if this layout contains ViewIds.icon.
        setLayoutResource(LayoutIds.preference_pfeil);

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.com_valdatia_commons);
        // 0 when the attribute is missing.
        resourceId = a.getResourceId(1, 0);
        showArrow = a.getBoolean(2, false);

        a.recycle();
    }

    public final int getResourceId() {

        return resourceId;
    }

    @Override
    public void onBindView(View view) {
        // The base class binds the icon and title first; only then is the title resized to the
        // shared scaled size.
        super.onBindView(view);
        ((TextView) view.findViewById(android.R.id.title)).setTextSize(MenuActivity.textSizeScale);
    }
}
