/*
 * Holds the inputs for one command build: a main code list, an extra code list, a listener and a
 * strict flag. The arrays are stored and returned as given, not copied.
 */
package app.command;

/**
 * Immutable object, describes how a command needs to look like
 */
public final class CommandSpec {
	
	private final int[] codes;
	private final int[] extraCodes;
	private final ReadyListener errorCallback;
	private final boolean strict;
	
	public CommandSpec(final int[] codes, final int[] extraCodes, final ReadyListener callback, final boolean strict) {
		this.codes = codes;
		this.extraCodes = extraCodes;
		this.errorCallback = callback;
		this.strict = strict;
	}
	
	public ReadyListener getErrorCallback() {
		return errorCallback;
	}

	public int[] getExtraCodes() {
		return extraCodes;
	}

	public int[] getCodes() {
		return codes;
	}

	public boolean isStrict() {
		return strict;
	}

}
