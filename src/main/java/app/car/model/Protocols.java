/*
 * Integer codes for the adapter's bus protocols, with a check that accepts only the four CAN codes
 * (0x01 to 0x04) and a lookup of display names.
 */
package app.car.model;

/**
 * Alle verfuegbaren Protokolle.
 */
public final class Protocols {

	/**
	 * canBus protokolle
	 */
	public static final int canBus11500 = 0x01;
	public static final int canBus11250 = 0x02;
	public static final int canBus29500 = 0x03;
	public static final int canBus29250 = 0x04;

	/**
	 * other
	 */
	public static final int kwp2000Slow = 0x05;
	public static final int kwp2000Fast = 0x06;
	public static final int iso9141 = 0x07;
	private static final int j1850pwm = 0x09;
	private static final int j1850vpw = 0x0A;

	public static final int zzsimulator = 0x08;

	/**
	 * The KWP2000, ISO 9141, J1850 and simulator codes all return false.
	 */
	public static boolean isValidProtocol(int p) {
		if (p == canBus29500
				|| p == canBus29250
				|| p == canBus11500
				|| p == canBus11250) {
			return true;
		}
		return false;
	}

	/**
	 * Codes outside the known set map to "-"; the two J1850 codes are private but still named
	 * here.
	 */
	public static final String getProtocolName(int procol) {
		switch (procol) {
			case canBus11500:
				return "CAN11500";
			case canBus29500:
				return "CAN29500";
			case canBus11250:
				return "CAN11250";
			case canBus29250:
				return "CAN29250";
			case kwp2000Slow:
				return "KWP2000 slow";
			case kwp2000Fast:
				return "KWP2000 fast";
			case iso9141:
				return "ISO 9141";
			case zzsimulator:
				return "SIMULATOR";
			case j1850pwm:
				return "J1850 PWM";
			case j1850vpw:
				return "J1850 VPW";
			default:
				return "-";
		}
	}

}
