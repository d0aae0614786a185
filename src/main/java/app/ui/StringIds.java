/*
 * Ids of the ok and dontShowAgain texts; only the ids are kept, so callers resolve the texts.
 */
package app.ui;

import com.valdatia.drivedeck.home.R;

/**
 * String resource ids of the dialog buttons.
 */
public final class StringIds {
    public static final int ok = R.string.ok;
    public static final int dontShowAgain = R.string.dontShowAgain;
}
