/*
 * Holds an address in two forms, bare hex and colon-separated, and runs its prefix checks on the
 * bare form.
 */
package serial;

/**
 *  MAC ADDRESS
 *
 *  strips colons from address, checks prefix
 */
public class MacAddress {
	final String rawAddress;
	final String colonAddress;
	final boolean hasColons;

	/**
	 * Input with colons is kept as given for the colon form, and the bare form is that text
	 * uppercased with the colons removed. Input without colons is kept unchanged and gets a colon
	 * after every two characters, so 001A2B3C4D5E becomes 00:1A:2B:3C:4D:5E. If that input is
	 * shorter than 12 characters, the colon form stays null.
	 */
	public MacAddress(String address) {
		if (address.contains(":")) {
			this.hasColons = true;
			this.colonAddress = address;
			this.rawAddress= address.replace(":", "").toUpperCase();
		} else {
			this.hasColons = false;
			this.rawAddress= address;
			String colonAdr = null;
			if (rawAddress.length()>=12) {
				StringBuilder sb = new StringBuilder(rawAddress);
				// Each offset counts the colons already inserted, hence the steps of three.
				sb.insert(2, ":");
				sb.insert(5, ":");
				sb.insert(8, ":");
				sb.insert(11, ":");
				sb.insert(14, ":");
				colonAdr = sb.toString();
			}
			this.colonAddress = colonAdr;
		}
	}

	public String getColonAddress() {
		return colonAddress;
	}

	public String getRawAddress() {
		return rawAddress;
	}

	public boolean isPrefixA() {
		return rawAddress.startsWith("3000") || rawAddress.startsWith("2000");
	}

	/**
	 * Matches every address that isPrefixA matches, plus those starting with 0007.
	 */
	public boolean isPrefixB() {
		return rawAddress.startsWith("3000") || rawAddress.startsWith("2000") || rawAddress.startsWith("0007");
	}
	
	public boolean hasColons() {
		return hasColons;
	}

	public boolean isPrefix3000() {
		if (rawAddress.startsWith("3000")) return true;
		return false;
	}

	public boolean isZero() {
		if (rawAddress.startsWith("000000000000")) return true;
		return false;
	}
}
