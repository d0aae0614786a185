/*
 * Combines two hex digit characters into a value from 0 to 255, with the first character supplying
 * the upper four bits.
 */
package graphics.bitmap;

/**
 * Decodes two hex characters of a dongle message into one value.
 */
public final class PidDecoder {

	private PidDecoder() {
	}

	/**
	 * High character first: '2','0' give 0x20. Characters other than 0-9, A-F and a-f count as 0.
	 */
	public static int decode(char high, char low) {
		return (nibble(high) << 4) | nibble(low);
	}

	/**
	 * Each case range is checked on its own, so 'F' and 'f' both give 15 and decode('F','f') is
	 * 255.
	 */
	private static int nibble(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		return 0;
	}
}
