package com.valdatia.trackdrive;

/**
 * Android ID resources: package 0x7f, type 0x0b. Each value must match its resource table entry.
 */
public final class IdRes {

    public static final int id_a= 0x7f0b002d;
    public static final int id_b= 0x7f0b0083;
    public static final int id_c= 0x7f0b008b;
    public static final int id_d= 0x7f0b0090;
}
