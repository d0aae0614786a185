/*
 * String resource ids of the connection messages, each equal to the R.string entry of the same
 * name. Only the id is stored, so callers resolve the text through a Context.
 */
package app.command;

import com.valdatia.drivedeck.home.R;

/**
 * String resource ids of the connection messages.
 */
public final class RunData
{
	public static final int msgPoll = R.string.msgPoll;
	public static final int msgBtOnly = R.string.msgBtOnly;
	public static final int msgReady = R.string.msgReady;
	public static final int msgUnableToConnect = R.string.msgUnableToConnect;
	public static final int msgWaiting = R.string.msgWaiting;
	public static final int msgDisconnected = R.string.msgDisconnected;
	public static final int msgBtUnavailable = R.string.msgBtUnavailable;
	public static final int msgNotConnected = R.string.msgNotConnected;
}
