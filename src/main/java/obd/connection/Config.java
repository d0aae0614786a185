package obd.connection;

/**
 * Process-wide mutable settings. By default they are disabled, with litersPerHour and litersPer100km at zero.
 */
public class Config {

	public static boolean enabled = false;
	public static double litersPerHour = 0.0;
	public static double litersPer100km = 0.0;

}
