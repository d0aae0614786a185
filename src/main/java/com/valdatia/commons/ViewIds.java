/*
 * Exposes the view id icon from the app's R.id class as a commons constant.
 */
package com.valdatia.commons;

import com.valdatia.drivedeck.home.R;

public final class ViewIds
{
    public static final int icon = R.id.icon;
}
