/*
 * Shows a drawable next to a preference entry. The constructor switches the row to the
 * preference_icon layout and reads the drawable from index 0 of the com_valdatia_commons
 * styleable. onBindView puts that drawable into the icon view each time the row is bound, and
 * getIcon returns the same drawable.
 */
package com.valdatia.commons.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdatia.commons.LayoutIds;
import com.valdatia.commons.StyleableIds;
import com.valdatia.commons.ViewIds;

// Preference mit Icon
public class IconPref extends Preference {
    /**
     * Taken from styleable index 0; stays null when the attribute is absent, and then no image is
     * ever set.
     */
    private Drawable icon;

    public IconPref(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);

        // Set before any binding so that onBindView can find ViewIds.icon in the inflated row.
        setLayoutResource(LayoutIds.preference_icon);

        TypedArray a = context.obtainStyledAttributes(attrs,
                StyleableIds.com_valdatia_commons);

        icon = a.getDrawable(0);

        if (icon != null) {
            Drawable ic = icon;
            if (ic == null && icon != null || ic != null && !ic.equals(icon)) {
                icon = ic;
                notifyChanged();
            }
        }
        // Returns the array to the shared pool; it must not be read after this.
        a.recycle();
    }

    @Override
    public void onBindView(View view)

    {
        super.onBindView(view);
        ImageView imageView = (ImageView) view.findViewById(ViewIds.icon);
        // Both checks are needed: a layout without the icon view or an entry without the attribute
        // leaves the image view untouched.
        if (imageView != null && icon != null) {
            imageView.setImageDrawable(icon);
        }
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
