/*
 * Exposes the layout ids for custom menu icons, the menu selector and preference icons as commons
 * constants, each copied from R.layout.
 */
package com.valdatia.commons;

import com.valdatia.drivedeck.home.R;

public final class LayoutIds
{
    public static final int custom_menu_icon = R.layout.custom_menu_icon;
    public static final int custom_menu_selector = R.layout.custom_menu_selector;
    public static final int preference_icon = R.layout.preference_icon;
}
