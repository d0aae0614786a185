/*
 * Exposes the progress bar and status text view ids of R.id as constants for the database code.
 */
package com.valdatia.commons.database;

import com.valdatia.drivedeck.home.R;

public final class CommonIds
{
    public static final int progress_bar = R.id.progress_bar;
    public static final int status_text = R.id.status_text;
}
