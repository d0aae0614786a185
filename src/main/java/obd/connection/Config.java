package obd.connection;

/**
 * Process-wide mutable settings. By default they are disabled, with ratio and limit at zero.
 */
public class Config {

	public static boolean enabled = false;
	public static double ratio = 0.0;
	public static double limit = 0.0;

}
