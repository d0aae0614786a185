/*
 * Holds one drawable resource id as a compile-time constant.
 */
package com.valdatia.trackdrive;

public final class DrawableRes {
    public static final int drawable_a= 0x7f020000;
}
