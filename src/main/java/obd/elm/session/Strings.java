/*
 * Re-exports three generated string ids for the ELM session's status messages; callers resolve the
 * text from resources.
 */
package obd.elm.session;

import com.valdatia.drivedeck.home.R;

/**
 * String resource ids of the ELM session messages.
 */
public final class Strings {
    public static final int searchingProtocol = R.string.searchingProtocol;
    public static final int multiQueryDisabled = R.string.multiQueryDisabled;
    public static final int connectionRestarted = R.string.connectionRestarted;
}
