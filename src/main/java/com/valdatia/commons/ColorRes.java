/*
 * Exposes one colour resource id from the app's R.color class as a commons constant.
 */
package com.valdatia.commons;

import com.valdatia.drivedeck.home.R;

public final class ColorRes
{
    public static final int appIconRes = R.color.appIconRes;
}
