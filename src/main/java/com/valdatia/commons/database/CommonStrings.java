/*
 * Exposes the string ids of the update screen from R.string: its header, the start, success and
 * failure texts, and the text for a missing connection.
 */
package com.valdatia.commons.database;

import com.valdatia.drivedeck.home.R;

public final class CommonStrings
{
    public static final int not_connected = R.string.not_connected;
    public static final int update_failed = R.string.update_failed;
    public static final int update_header = R.string.update_header;
    public static final int update_start = R.string.update_start;
    public static final int update_success = R.string.update_success;
}
